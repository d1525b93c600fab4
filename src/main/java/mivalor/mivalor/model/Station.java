package mivalor.mivalor.model;

/**
 * A radio station. Only declared as the element type of an unused list.
 */
public class Station {
}
