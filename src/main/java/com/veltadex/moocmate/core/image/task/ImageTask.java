/*
 * Common base type for the Runnable jobs that ImageManager.loadTask runs.
 */
package com.veltadex.moocmate.core.image.task;

public abstract class ImageTask implements Runnable {
}
