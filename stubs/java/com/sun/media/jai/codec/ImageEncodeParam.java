/*
 * Stand-in for Java Advanced Imaging (com.sun.media.jai.codec.ImageEncodeParam),
 * which no registry serves: the marker of a codec's encode parameters.
 */
package com.sun.media.jai.codec;

import java.io.Serializable;

public interface ImageEncodeParam extends Cloneable, Serializable
{
}
