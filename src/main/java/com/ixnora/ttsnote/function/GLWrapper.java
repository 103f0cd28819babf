/*
 * A single hook that takes a GL object and returns the GL to use in its place.
 */
package com.ixnora.ttsnote.function;

import javax.microedition.khronos.opengles.GL;

interface GLWrapper {
    GL wrap(GL gl);
}
