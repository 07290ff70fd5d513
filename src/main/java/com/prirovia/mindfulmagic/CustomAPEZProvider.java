/*
 * Declares the audio engine's CustomAPEZProvider, unchanged, under this app's package.
 */
package com.prirovia.mindfulmagic;

public class CustomAPEZProvider extends com.prirovia.audioengine.CustomAPEZProvider
{
}
