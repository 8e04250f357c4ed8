/*
 * Rates AVC decoding capability by inspecting decoder performance points. It builds an AVC format
 * and lists the decoders for that MIME type, followed by those for any alternative MIME type the
 * codec utilities report, then walks them in order. The first decoder with a non-empty performance
 * point list alone decides between 2 and 1. Probe exceptions, or the absence of any such decoder,
 * give 0.
 */
package app.media2;

import media.Format;
import media.FormatConfig;
import media.MimeTypes;
import collect.ImmutableList;
import collect.ImmutableLists;
import collect.ListBuilder;
import codec.CodecCapabilityProbeException;
import codec.CodecInfo;
import codec.CodecUtils;

import android.media.MediaCodecInfo;

import java.util.List;

public abstract class CodecCapabilityProbe {

    // Returns 2 if an AVC decoder covers 1280x720 at 60 fps, 1 if the first decoder with
    // performance points does not, and 0 if nothing is known.
    public static int getPerformanceLevel(boolean secure) {
        try {
            FormatConfig config = new FormatConfig();
            config.mimeType = MimeTypes.lookup("video/avc");
            Format format = new Format(config);
            String mimeType = format.mimeType;
            if (mimeType != null) {
                List codecInfos = CodecUtils.getCodecInfos(mimeType, secure, false);
                String alternativeMimeType = CodecUtils.getAlternativeMimeType(format);
                // With no alternative MIME type the second list is empty, so only the primary
                // decoders are merged.
                List alternativeCodecInfos = alternativeMimeType == null ? ImmutableList.EMPTY : CodecUtils.getCodecInfos(alternativeMimeType, secure, false);
                ListBuilder builder = ImmutableLists.newBuilder();
                builder.addAll(codecInfos);
                builder.addAll(alternativeCodecInfos);
                ImmutableList allCodecInfos = builder.build();
                for (int index = 0; index < allCodecInfos.size; index++) {
                    // Entries that lack platform codec info or video capabilities are skipped.
                    if (((CodecInfo) allCodecInfos.get(index)).mediaCodecInfo != null) {
                        MediaCodecInfo.VideoCapabilities videoCapabilities = ((CodecInfo) allCodecInfos.get(index)).mediaCodecInfo
                                .getVideoCapabilities();
                        if (videoCapabilities != null) {
                            List<MediaCodecInfo.VideoCapabilities.PerformancePoint> performancePoints = videoCapabilities.getSupportedPerformancePoints();
                            if (performancePoints != null && !performancePoints.isEmpty()) {
                                // A point covers this target when it supports at least 1280x720 at
                                // 60 fps.
                                MediaCodecInfo.VideoCapabilities.PerformancePoint target = new MediaCodecInfo.VideoCapabilities.PerformancePoint(1280, 720, 60);
                                for (int pointIndex = 0; pointIndex < performancePoints.size(); ++pointIndex) {
                                    if (performancePoints.get(pointIndex).covers(target)) {
                                        return 2;
                                    }
                                }
                                // Returned without checking later decoders, even if one of them
                                // would cover the target.
                                return 1;
                            }
                        }
                    }
                }
            }
        } catch (CodecCapabilityProbeException exception) {
        }
        // Also reached when the MIME lookup yields null or a probe exception is caught.
        return 0;
    }
}
