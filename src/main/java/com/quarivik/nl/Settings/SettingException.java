package com.quarivik.nl.Settings;

/**
 * Handles errors while loading the settings
 * 
 */
public class SettingException extends Exception {
}
