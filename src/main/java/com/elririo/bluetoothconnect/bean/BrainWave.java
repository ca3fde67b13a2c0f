package com.elririo.bluetoothconnect.bean;

/**
 * One reading: the latest value the parser has seen for every field.
 */
public class BrainWave {
    public int signal;
    public int heartRate;
    public int att;
    public int med;
    public int ap;
    public int delta;
    public int theta;
    public int lowAlpha;
    public int highAlpha;
    public int lowBeta;
    public int highBeta;
    public int lowGamma;
    public int middleGamma;
    public float temperature;
    public int grind;
    public int batteryCapacity;
    public int hardwareversion;
}
