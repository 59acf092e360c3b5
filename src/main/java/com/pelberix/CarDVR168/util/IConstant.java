package com.pelberix.CarDVR168.util;

/**
 * Marker interface of the app's constants (the callers name their values directly).
 */
public interface IConstant {
}
