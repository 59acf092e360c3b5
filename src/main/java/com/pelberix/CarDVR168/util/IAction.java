package com.pelberix.CarDVR168.util;

/**
 * Marker interface of the app's broadcast actions (the callers name the action strings directly).
 */
public interface IAction {
}
