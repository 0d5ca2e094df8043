/*
 * Stand-in for Java Advanced Imaging (com.sun.media.jai.codec.ImageDecodeParam),
 * which no registry serves: the marker of a codec's decode parameters.
 */
package com.sun.media.jai.codec;

import java.io.Serializable;

public interface ImageDecodeParam extends Cloneable, Serializable
{
}
