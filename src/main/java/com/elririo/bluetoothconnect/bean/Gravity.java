/*
 * Holds one gravity sample as three int axis values, X, Y and Z.
 */
package com.elririo.bluetoothconnect.bean;

public class Gravity {
    public int X;
    public int Y;
    public int Z;
}
