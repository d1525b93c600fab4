/*
 * Declares FragmentTransition, a class with no fields, methods or state.
 */
package mivalor.mivalor.custom;

public class FragmentTransition {
}
