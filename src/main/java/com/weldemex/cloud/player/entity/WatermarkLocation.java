/*
 * Names the four corners a watermark can be placed in.
 */
package com.weldemex.cloud.player.entity;

/**
 * 水印的位置
 */
public enum WatermarkLocation {
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
}
