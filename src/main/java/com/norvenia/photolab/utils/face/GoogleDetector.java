package com.norvenia.photolab.utils.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.google.android.exoplayer2.util.TraceUtil;
import com.google.android.gms.internal.mlkit_vision_common.zzag;
import com.google.android.gms.internal.mlkit_vision_common.zzcq;
import com.google.android.gms.internal.mlkit_vision_common.zzcv;
import com.google.android.gms.internal.mlkit_vision_common.zzek;
import com.google.android.gms.internal.mlkit_vision_common.zzr$zzad;
import com.google.android.gms.internal.mlkit_vision_common.zzr$zzae;
import com.google.android.gms.internal.mlkit_vision_common.zzr$zzag;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.sdkinternal.MLTaskExecutor;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.internal.FaceDetectorImpl;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Detector backed by ML Kit face detection. It always reports itself available.
 */
public class GoogleDetector implements Detector {
    static {
        UtilsCommon.getTag(GoogleDetector.class);
    }

    public FaceDetector faceDetector;

    public GoogleDetector(Context context) {
        // Mode 2 is used only on high-end tablets, otherwise 1.
        int detectorMode = UtilsCommon.isHighEndDevice() && Utils.isTablet(context) ? 2 : 1;

        FaceDetectorOptions options = new FaceDetectorOptions(1, 1, 1, detectorMode, false, 0.1f, null, null);
        TraceUtil.a((Object) options, (Object) "You must provide a valid FaceDetectorOptions.");
        FaceDetectorImpl.zza detectorCreator = MlKitContext.a().a(FaceDetectorImpl.zza.class);
        TraceUtil.a((Object) options, (Object) "You must provide a valid FaceDetectorOptions.");
        faceDetector = new FaceDetectorImpl(detectorCreator.a, detectorCreator.b, detectorCreator.c, options, null);
    }

    @Override
    public boolean detect(Bitmap bitmap) {
        // This times only the InputImage construction. The value goes into the usage log, not into
        // detection statistics.
        long start = SystemClock.elapsedRealtime();
        InputImage inputImage = new InputImage(bitmap, 0);
        int allocationByteCount = bitmap.getAllocationByteCount();
        long time = SystemClock.elapsedRealtime() - start;

        // ML Kit usage log of the input image construction, at most once per 30 seconds
        zzcq logger = MlKitContext.a().a(zzcq.class);
        zzag eventType = zzag.INPUT_IMAGE_CONSTRUCTION;
        long now = SystemClock.elapsedRealtime();
        // The per-event timestamp throttles logging. With the last log at 10000 ms, a call at
        // 35000 is skipped and one at 40001 logs.
        if (logger.g.get(eventType) == null
                || now - logger.g.get(eventType).longValue() > TimeUnit.SECONDS.toMillis(30L)) {
            logger.g.put(eventType, now);
            zzek.zzb imageInfoBuilder = (zzr$zzag.zza) zzr$zzag.zzk.c();
            zzr$zzae.zza encodingType = zzr$zzae.zza.BITMAP;
            // Each of these blocks runs before a field write and clears d, so the builder copy
            // happens at most once until d is set again.
            if (imageInfoBuilder.d) {
                imageInfoBuilder.c();
                imageInfoBuilder.d = false;
            }
            zzr$zzag.a((zzr$zzag) imageInfoBuilder.c, encodingType);
            zzr$zzag.zzb imageType = zzr$zzag.zzb.BITMAP;
            if (imageInfoBuilder.d) {
                imageInfoBuilder.c();
                imageInfoBuilder.d = false;
            }
            zzr$zzag.a((zzr$zzag) imageInfoBuilder.c, imageType);
            if (imageInfoBuilder.d) {
                imageInfoBuilder.c();
                imageInfoBuilder.d = false;
            }
            zzr$zzag byteCountInfo = (zzr$zzag) imageInfoBuilder.c;
            byteCountInfo.zzc |= 8;
            byteCountInfo.zzg = allocationByteCount;
            if (imageInfoBuilder.d) {
                imageInfoBuilder.c();
                imageInfoBuilder.d = false;
            }
            zzr$zzag firstDimensionInfo = (zzr$zzag) imageInfoBuilder.c;
            firstDimensionInfo.zzc |= 0x20;
            firstDimensionInfo.zzi = -1;
            if (imageInfoBuilder.d) {
                imageInfoBuilder.c();
                imageInfoBuilder.d = false;
            }
            zzr$zzag secondDimensionInfo = (zzr$zzag) imageInfoBuilder.c;
            secondDimensionInfo.zzc |= 0x10;
            secondDimensionInfo.zzh = -1;
            if (imageInfoBuilder.d) {
                imageInfoBuilder.c();
                imageInfoBuilder.d = false;
            }
            zzr$zzag durationInfo = (zzr$zzag) imageInfoBuilder.c;
            durationInfo.zzc |= 1;
            durationInfo.zzd = time;
            zzr$zzad.zza eventBuilder = (zzr$zzad.zza) zzr$zzad.zzbd.c();
            if (eventBuilder.d) {
                eventBuilder.c();
                eventBuilder.d = false;
            }
            zzr$zzad.a((zzr$zzad) eventBuilder.c, (zzr$zzag) (zzek) imageInfoBuilder.zzg());
            // The log record is sent on the ML Kit executor, so detection does not wait for it.
            MLTaskExecutor.b().execute(new zzcv(logger, eventBuilder, eventType));
        }

        Task<List<Face>> task = faceDetector.a(inputImage);
        // Any throw from this wait or from reading the result below makes runDetector report no
        // face.
        TraceUtil.a(task, 10L, TimeUnit.SECONDS);
        List<Face> faces = task.b();

        // A null or empty face list counts as no face.
        return faces != null && faces.size() > 0;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
