package mivalor.mivalor.custom;

public class FragmentTtransition {
}
