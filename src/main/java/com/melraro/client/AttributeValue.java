package com.melraro.client;

/**
 * A numeric setting of a unit with its range and unit.
 */
public class AttributeValue {
    public int Value;
    public int Max;
    public int Min;
    public String Unit;
}
