/*
 * Stand-in for the Matisse media picker's image engine: the stand-in picker lists names and loads
 * no thumbnails, so it holds nothing.
 */
package com.zhihu.matisse.engine.impl;

public class GlideEngine {
}
