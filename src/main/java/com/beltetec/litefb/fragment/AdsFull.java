/*
 * An empty public class that declares no fields and no methods.
 */
package com.beltetec.litefb.fragment;

public class AdsFull{
}
