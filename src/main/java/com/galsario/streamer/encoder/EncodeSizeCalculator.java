/*
 * Picks the resolution to encode at from the display size, an optional preferred size and a list
 * of encoder-supported sizes. The list starts from the high-quality CamcorderProfile. When
 * setCodecFactory reads a codec's AVC capabilities on API 21 and later, it replaces the list and
 * sets the alignment. findBestSize fits each supported size to the display's aspect ratio, keeps
 * those with the largest fitted area and shrinks the target to them. The getTarget methods then
 * round up to the alignment when one is known. setDisplaySize must be called before getTargetSize
 * or getBestSize, which read its fields.
 */
package com.galsario.streamer.encoder;

import android.content.res.Configuration;
import android.graphics.Point;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Range;
import android.util.SparseIntArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncodeSizeCalculator {
    private final Logger logger = LoggerFactory.getLogger("ST-Codec");
    private Point preferSize;
    private Point displaySize;
    private Point alignment;
    private int quality;
    /**
     * Each entry is a width and height limit; with an empty list, findBestSize returns the display
     * size or the preferred size.
     */
    private List<Point> supportedSizes = new ArrayList<>();
    private CodecFactory codecFactory;

    /**
     * Any RuntimeException from CamcorderProfile is logged and leaves the list empty.
     */
    public EncodeSizeCalculator() {
        try {
            CamcorderProfile profile;
            profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            if (profile == null) {
                // Falls back to the camera with id 1 when the default camera has no high-quality
                // profile.
                profile = CamcorderProfile.get(1, CamcorderProfile.QUALITY_HIGH);
            }
            if (profile != null) {
                logger.info("CamcorderProfile {}x{} frameRate:{} bitRate:{}", profile.videoFrameWidth, profile.videoFrameHeight, profile.videoFrameRate, profile.videoBitRate);
                supportedSizes.add(new Point(profile.videoFrameWidth, profile.videoFrameHeight));
            }
        } catch (RuntimeException e) {
            logger.warn("Failed to query codec capability from CamcorderProfile\n", e);
        }
    }

    public Point getTargetSize(int orientation) {
        Point bestSize = getBestSize(orientation);
        return alignment != null ? scaleToAlignment(bestSize, alignment) : bestSize;
    }

    public Point getTargetSizeFor(final int width, final int height) {
        final Point bestSize = findBestSize(width, height);
        return alignment != null ? scaleToAlignment(bestSize, alignment) : bestSize;
    }

    public int getQuality() {
        return quality;
    }

    /**
     * Landscape puts the longer side in width and every other value puts the shorter side there; a
     * 1080x2340 display gives 2340x1080 for landscape and 1080x2340 otherwise.
     */
    public Point getBestSize(int orientation) {
        final int width;
        final int height;

        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                width = Math.max(displaySize.x, displaySize.y);
                height = Math.min(displaySize.x, displaySize.y);
                break;
            default:
                width = Math.min(displaySize.x, displaySize.y);
                height = Math.max(displaySize.x, displaySize.y);
        }
        return findBestSize(width, height);
    }

    public Point findBestSize(final int displayW, final int displayH) {
        int displayForceWidth = displayW;
        int displayForceHeight = displayH;
        // The preferred size is first fitted to the display's aspect ratio and is only used when
        // it is strictly smaller than the display on both sides.
        if (preferSize != null) {
            Point scalePreferSize = fitWithin(displayW, displayH, preferSize.x, preferSize.y);
            if (displayW > scalePreferSize.x && displayH > scalePreferSize.y) {
                displayForceWidth = scalePreferSize.x;
                displayForceHeight = scalePreferSize.y;
            }
        }

        int target_width = displayForceWidth;
        int target_height = displayForceHeight;
        int area = 0;

        List<Point> former = new ArrayList<>();
        // Several supported sizes can fit to the same area, so all ties are kept for the next
        // loop.
        for (Point dimension : supportedSizes) {
            Point scaled = fitWithin(displayW, displayH, dimension.x, dimension.y);
            int curr_area = scaled.x * scaled.y;
            if (area < curr_area) {
                former.clear();
                former.add(dimension);
                area = curr_area;
            } else if (area == curr_area) {
                former.add(dimension);
            }
        }
        for (Point dimension : former) {
            Point scaled = fitWithin(displayW, displayH, dimension.x, dimension.y);
            // The target is left as is when it already fits inside the fitted size and is
            // otherwise replaced by it; with a 2340x1080 display and one supported size of
            // 1920x1080, the fitted size is 1920x886, so 2340x1080 becomes 1920x886.
            if (target_width <= scaled.x && target_height <= scaled.y) {
            } else {
                target_width = scaled.x;
                target_height = scaled.y;
            }
        }
        return new Point(target_width, target_height);
    }

    Point scaleToAlignment(Point point, Point alignment) {
        return new Point(alignUp(point.x, alignment.x), alignUp(point.y, alignment.y));
    }

    /**
     * Returns the source unchanged when the limit is strictly larger on both sides or has a zero
     * side; otherwise it scales the source to fit the limit, keeping its aspect ratio and never
     * enlarging it.
     */
    Point fitWithin(final int srcWidth, final int srcHeight, final int maxWidth, final int maxHeight) {
        int targetWidth = 0;
        int targetHeight = 0;
        if ((maxWidth > srcWidth && maxHeight > srcHeight)
                || maxWidth == 0 || maxHeight == 0) {
            targetWidth = srcWidth;
            targetHeight = srcHeight;
        } else {
            final float src_ratio = (float) srcWidth / srcHeight;
            final float dst_ratio = (float) maxWidth / maxHeight;
            // 标定以哪个边为基准进行缩放
            if (dst_ratio > src_ratio) {
                //以height为基准
                targetHeight = Math.min(srcHeight, maxHeight);
                // Example: a 1080x2340 source in a 1920x1080 limit has the wider limit, so height
                // becomes 1080 and width rounds 1080 x 0.4615 to 498.
                targetWidth = Math.round(targetHeight * src_ratio);
            } else {
                //以width为基准
                targetWidth = Math.min(srcWidth, maxWidth);
                targetHeight = Math.round(targetWidth / src_ratio);
            }
        }
        return new Point(targetWidth, targetHeight);
    }

    EncodeSizeCalculator setAlignment(final Point alignment) {
        this.alignment = alignment;
        return this;
    }

    EncodeSizeCalculator setSupportedSizes(final List<Point> sizes) {
        supportedSizes.clear();
        supportedSizes.addAll(sizes);
        return this;
    }

    public EncodeSizeCalculator setCodecFactory(CodecFactory codecFactory) {
        // Passing the same factory again returns early and keeps the current sizes and alignment.
        if (this.codecFactory == codecFactory) {
            return this;
        }

        this.codecFactory = codecFactory;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodec codec = null;
            try {
                codec = codecFactory.createCodec();
                MediaCodecInfo codecInfo = codec.getCodecInfo();
                MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                MediaCodecInfo.VideoCapabilities videoCaps = capabilities.getVideoCapabilities();

                Range<Integer> sizeW = videoCaps.getSupportedWidths();
                Range<Integer> sizeH = videoCaps.getSupportedHeights();

                logger.info("VideoCapabilities min:{}x{} max:{}x{} alignment:{}x{}",
                        sizeW.getLower(), sizeH.getLower(),
                        sizeW.getUpper(), sizeH.getUpper(),
                        videoCaps.getWidthAlignment(), videoCaps.getHeightAlignment());

                SparseIntArray sizes = new SparseIntArray();
                // Steps through heights by the height alignment and, for each height, records the
                // widest width the codec allows, keeping the tallest height seen for that width.
                for (int i = sizeH.getLower(); i < sizeH.getUpper(); i += videoCaps.getHeightAlignment()) {
                    final int height = alignUp(i, videoCaps.getHeightAlignment());
                    try {
                        Range<Integer> width = videoCaps.getSupportedWidthsFor(height);
                        // SparseIntArray.get returns 0 for a missing key, so the first positive
                        // height seen for a width is stored.
                        if (sizes.get(width.getUpper()) < height) {
                            sizes.put(width.getUpper(), height);
                        }
                    } catch (IllegalArgumentException e) {
                        // A height the codec rejects is skipped.
                        e.printStackTrace();
                    }
                }
                // The second pass does the same from the width side, so widths the first pass
                // never produced as a maximum are added too.
                for (int i = sizeW.getLower(); i < sizeW.getUpper(); i += videoCaps.getWidthAlignment()) {
                    final int width = alignUp(i, videoCaps.getWidthAlignment());
                    try {
                        Range<Integer> height = videoCaps.getSupportedHeightsFor(width);
                        if (sizes.get(width) < height.getUpper()) {
                            sizes.put(width, height.getUpper());
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }

                alignment = new Point(videoCaps.getWidthAlignment(), videoCaps.getHeightAlignment());
                // Reached only when the capability lookups above succeeded; an exception before
                // this point keeps the old list and alignment.
                supportedSizes.clear();

                // SparseIntArray keeps its keys in ascending order, so supportedSizes ends up
                // ordered by width.
                for (int i = 0; i < sizes.size(); i++) {
                    int key = sizes.keyAt(i);
                    int value = sizes.get(key);
                    supportedSizes.add(new Point(key, value));
                }
            } catch (IOException e) {
                logger.error("Failed to create codec\n", e);
            } catch (IllegalArgumentException e) {
                logger.error("Failed to get codec capability\n", e);
            } finally {
                if (codec != null) {
                    // The probe codec is only used to read capabilities and is released whether or
                    // not the lookups succeeded.
                    codec.release();
                }
            }
        }
        return this;
    }

    public EncodeSizeCalculator setDisplaySize(Point displaySize) {
        logger.info("Display size {}x{}", displaySize.x, displaySize.y);
        this.displaySize = displaySize;
        return this;
    }

    public EncodeSizeCalculator setPreferSize(Point preferSize) {
        logger.info("Prefer size:{}", preferSize);
        this.preferSize = preferSize;
        return this;
    }

    public EncodeSizeCalculator setQuality(int quality) {
        logger.info("Quality {}", quality);
        this.quality = quality;
        return this;
    }

    int alignUp(final int size, final int alignment) {
        // The mask rounds up correctly only for a power-of-two alignment; alignUp(886, 16) gives
        // 901 & ~15 = 896.
        final int result = ((size + alignment - 1) & ~(alignment - 1));
        return result;
    }
}
