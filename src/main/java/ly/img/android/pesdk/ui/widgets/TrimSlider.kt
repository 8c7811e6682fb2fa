/*
 * Draws a horizontal video timeline of decoded frame thumbnails with a framed trim range, drag
 * handles at its start and end and a playhead, and turns touch drags into changes of the trim
 * range and the seek position. Times are kept in nanoseconds and mapped to pixels through a zoom
 * factor and a time offset, which updateFocus sets so the trimmed range fills the width. Without a
 * selected composition part the range lives in TrimSettings and spans the whole composition; with
 * one, it is stored on that part and all times are local to it. Thumbnails are requested lazily
 * during draw through getFrame, decoded by a queued task and cached in a lock-guarded map that
 * updateThumbs resets. While a drag is active, startHandleUpdateLoop reposts itself on each pass
 * to scroll near the edges, flash the limit color and refresh the tooltip.
 */
package ly.img.android.pesdk.ui.widgets

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.annotation.ColorRes
import androidx.annotation.MainThread
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.setRecycler
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.OnEvent
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUIView
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.kotlin_extension.upscaleToLog2
import ly.img.android.pesdk.ui.video_trim.R
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.DoubleEvaluator
import ly.img.android.pesdk.utils.ForgettableTreeMap
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.SequenceRunnable
import ly.img.android.pesdk.utils.TimeUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.convert
import java.util.TreeSet
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Trimming Slider widget
 *
 * This widget slider which can cut out a video.
 * It can display following data on screen:
 * 1. The currently displayed video frames
 * 2. The current playback position
 * 3. The range of frames which will be exported in the video
 *
 * It implements following interactions:
 * 1. Drag on the playback position pins
 * 2. Move the video range
 * 3. Trim the start and end of the video range
 */
open class TrimSlider
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImgLyUIView(context, attrs, defStyleAttr) {

    // State objects resolved from the state handler; they supply the composition parts, the global
    // trim range, the playback position and the loaded video source.
    private val videoComposition by stateHandlerResolve<VideoCompositionSettings>()
    private val trimSettings by stateHandlerResolve<TrimSettings>()
    private val videoState by stateHandlerResolve<VideoState>()
    private val loadState by stateHandlerResolve<LoadState>()
    // Tooltip shown from touch-down to release; startHandleUpdateLoop sets its text and position.
    private var currentToolTip: ImgLyTooltip? = null

    /**
     * This read write lock protects the *frameThumbnails* TreeMap.
     * You have to hold a read or write lock to read or modify the TreeMap.
     */
    internal val frameMapLock = ReentrantReadWriteLock(true)

    // Decoded thumbnails keyed by frame index; lookups use nearestEntry, so a decoded neighbor
    // stands in while a frame is still loading.
    internal val frameThumbnails = ForgettableTreeMap<Int, Bitmap>(10000)

    // Frame indices queued for decoding but not yet stored, so repeated draw passes don't queue
    // the same frame again; guarded by frameMapLock like frameThumbnails.
    internal val frameThumbnailLoading = TreeSet<Int>()

    // Generation counter bumped by updateThumbs; a decode that finishes under an older value is
    // dropped, so thumbnails of a previous source or part never reenter the map.
    internal var frameThumbnailUpdateId = 0

    // Left and right edge strips handed to the system as gesture exclusion areas in onLayout and
    // reused on each layout.
    private val exclusionRects = listOf(Rect(), Rect())

    // Running zoom and offset animation from updateFocus, canceled before a new one starts so two
    // animations never drive timeViewZoom and timeViewOffset at once.
    private var keepFocusAnimation: Animator? = null

    /**
     * Specify if the width of the seek bar will be changed when the user selects a servel trimming height.
     * For example if the selected video has an duration of 10 sec and you have selected 5 sec trimming, than a video
     * with a duration of 5 sec will fill out the view width.
     */
    var autoZoomEnabled: Boolean = true

    // Frames per second of the loaded source, falling back to 30 when none is loaded; used to turn
    // times into thumbnail frame indices.
    val frameRate
        get() = loadState.videoSource?.frameRate ?: 30

    // Duration of one frame, read once on first use, so a later source change does not update it;
    // only convertTimeToText uses it.
    private val singleFrameDuration: Long by lazy {
        loadState.videoSource?.framesDurationInNanoseconds(1) ?: 33333333L
    }

    // Time shown at the left padding edge; with timeViewZoom it defines the pixel/time mapping, so
    // each change redraws.
    private var timeViewOffset = 0L
        set(value) {
            field = value
            invalidate()
        }

    // Factor by which the full duration is stretched over the span width: at 1 the whole video
    // fits, at 4 a quarter of it does. ObjectAnimator in updateFocus finds this property by the
    // name timeViewZoom, so renaming it or its setter breaks that animation.
    var timeViewZoom = 1f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Determine if the additional information should be displayed or not.
     */
    var advancedInformationMode = false
        set(value) {
            // When set, draw also paints the trimmed duration above the right end of the
            // selection.
            field = value
            invalidate()
        }


    // Frames in the current timeline: duration times frame rate, converted from nanoseconds to
    // seconds after the multiplication so no fraction is lost first; 20 s at 30 fps gives 600.
    private val totalFrameCount
        get() = (videoDurationInNanoseconds * frameRate)
            .convert(TimeUnit.NANOSECONDS, TimeUnit.SECONDS)
            .toInt()

    // Trim start, read from the selected part if there is one, else from the global TrimSettings.
    private var startTimeInNanoseconds
        get() = selectedVideo?.trimStartInNanoseconds ?: trimSettings.startTimeInNanoseconds
        set(value) {
            // With a part selected the start is held between 0 and half a second before that
            // part's trim end; otherwise between 0 and one second before the global end. With an
            // end at 3 s, a request for 2.8 s becomes 2 s globally and 2.5 s on a part.
            selectedVideo?.also { video ->
                video.trimStartInNanoseconds = value.clamp(
                    0L,
                    (video.trimEndInNanoseconds - HALF_SECOND_IN_NANOSECONDS)
                        /* this corrects the new value in range case of to short video */
                        .butMin(0L)
                )
            } ?: run {
                trimSettings.startTimeInNanoseconds = value.clamp(
                    0L,
                    (endTimeInNanoseconds - ONE_SECOND_IN_NANOSECONDS)
                        /* this corrects the new value in range case of to short video */
                        .butMin(0L)
                )
            }
            invalidate()
        }

    // Playhead position in the timeline's local time. While the playhead is dragged the getter
    // returns the last value set, so the drawn bar follows the finger instead of waiting for the
    // player; otherwise it reads the player's presentation time, mapped into the selected part's
    // local time when one is set, and never reports less than the trim start.
    private var currentTimeInNanoseconds: Long = 0L
        get() =
            if (currentDraggingThump == DraggedThump.TIME) {
                field
            } else {
                selectedVideo.let { video ->
                    if (video != null) {
                        video.getInternalPresentationTimeInNano(videoState.presentationTimeInNanoseconds)
                    } else {
                        videoState.presentationTimeInNanoseconds
                    }
                }
                    .butMin(startTimeInNanoseconds)
            }
        set(value) {
            // The setter clamps into the trim range, keeps the value for dragging and asks the
            // player to seek there, mapping local time back to global time when a part is
            // selected.
            val clampedValue = value.clamp(
                startTimeInNanoseconds,
                endTimeInNanoseconds
            )
            field = clampedValue
            videoState.seekTimeInNanoseconds = selectedVideo?.getGlobalPresentationTimeInNano(clampedValue) ?: clampedValue
        }

    // Length of the selected part, or of the whole composition when none is selected; it is the
    // denominator of every pixel/time conversion.
    private val videoDurationInNanoseconds: Long
        get() = selectedVideo?.lengthInNanoseconds
            ?: videoState.durationInNanoseconds

    // A negative stored end reads as the full duration.
    private var endTimeInNanoseconds
        get() = (selectedVideo?.trimEndInNanoseconds ?: trimSettings.endTimeInNanoseconds)
            .let { if (it < 0L) videoDurationInNanoseconds else it }
        set(value) {
            // The end is held at least half a second (part) or one second (global) after the
            // start, with that minimum capped at the duration for very short videos, and at most
            // the part length or the duration.
            selectedVideo?.also { video ->
                video.trimEndInNanoseconds = value.clamp(
                    (video.trimStartInNanoseconds + HALF_SECOND_IN_NANOSECONDS)
                        /* this corrects the new value in range case of to short video */
                        .butMax(videoDurationInNanoseconds),
                    video.lengthInNanoseconds
                )
            } ?: run {
                trimSettings.endTimeInNanoseconds = value.clamp(
                    (startTimeInNanoseconds + ONE_SECOND_IN_NANOSECONDS)
                        /* this corrects the new value in range case of to short video */
                        .butMax(videoDurationInNanoseconds),
                    videoDurationInNanoseconds
                )
            }
            invalidate()
        }

    private val trimDurationInNanoseconds
        get() = endTimeInNanoseconds - startTimeInNanoseconds

    // Durations of 0 or 1 ns count as no video: draw skips the thumbnails and onTouchEvent ignores
    // touches.
    private val isVideoLoaded
        get() = videoDurationInNanoseconds > 1

    // Wall-clock milliseconds of the last moment a limit was hit; the limit color fades out from
    // here.
    private var isLimitReachedTime = 0L

    @Suppress("PrivatePropertyName")
    private val isLimitReachedProgress
        get() = if (isLimitReached) {
            1f - (abs(System.currentTimeMillis() - isLimitReachedTime)
                .butMax(LIMIT_REACHED_COLOR_ANIMATION_TIME)
                    / LIMIT_REACHED_COLOR_ANIMATION_TIME.toFloat())
        } else {
            0f
        }

    private var isLimitReached: Boolean = false
        get() = selectedVideo == null && System.currentTimeMillis() - isLimitReachedTime < LIMIT_REACHED_COLOR_ANIMATION_TIME
        set(value) {
            field = value
            if (value) {
                isLimitReachedTime = System.currentTimeMillis()
            }
        }

    // Part trimmed on its own; null means the whole composition. Changing it drops cached
    // thumbnails, but only once the view has been attached and laid out.
    var selectedVideo: VideoCompositionSettings.CompositionPart? = null
        set(value) {
            field = value
            if (isAttached && width > 0 && parent != null) {
                updateThumbs()
            }
        }

    // Picks the part whose frames apply at a global time; a selected part always wins. A nonzero
    // offset asks the composition for a neighbor, as draw does with 1 to find the part after the
    // current one.
    private fun getPartAtNanoTime(globalTime: Long, offset: Int = 0): VideoCompositionSettings.CompositionPart? =
        selectedVideo ?: videoComposition.getPartAtNanoTime(
            globalTime,
            offset,
            followEndless = true
        )

    // Returns the cached thumbnail closest to frameId and queues a decode for frameId itself if it
    // is neither cached nor loading; null means nothing has been decoded yet.
    private fun getFrame(frameId: Int): Bitmap? {
        // Read before queuing so the result can be matched against resets that happen while the
        // frame decodes.
        val updateId = frameThumbnailUpdateId
        frameMapLock.read {
            frameThumbnails.containsKey(frameId) || frameThumbnailLoading.contains(frameId)
        }.also { isInMap ->
            if (!isInMap) {
                /**
                 * Write lock will block all read and write locks
                 */
                frameMapLock.write {
                    // Marked as loading before the task runs, so the next draw pass sees it and
                    // does not queue it again.
                    frameThumbnailLoading.add(frameId)
                }

                // The task turns the index back into time: index 45 at 30 fps is 1.5 s. The time
                // is kept at least 1 ns for the part lookup, and the view height is passed along
                // with the time.
                SequenceRunnable("TrimSlider.getFrame", this) {
                    /* decode the thumbnail in the background and keep it only if the thumbnails were not reset meanwhile */
                    val frameTimeInNanoseconds = TimeUnit.SECONDS.toNanos(frameId.toLong()) / frameRate
                    // On the composition's timeline the part is asked for its frame at its own time.
                    val thumbnail = getPartAtNanoTime(frameTimeInNanoseconds.butMin(1L))?.let { part ->
                        part.videoSource.fetchFrameAt(
                            if (selectedVideo != null) frameTimeInNanoseconds else part.getInternalPresentationTimeInNano(frameTimeInNanoseconds),
                            height
                        )
                    }
                    // The bitmap is stored only if no reset happened since this call and decoding
                    // returned one; the loading mark is cleared either way, so a frame that gave
                    // no bitmap can be queued again on a later draw.
                    frameMapLock.write {
                        if (updateId == frameThumbnailUpdateId && thumbnail != null) {
                            frameThumbnails.put(frameId, thumbnail)
                        }
                        frameThumbnailLoading.remove(frameId)
                    }
                    // postInvalidate is used because this task may run off the main thread.
                    postInvalidate()
                }.invoke()
            }
        }

        // nearestEntry lets a nearby decoded frame fill the slot until this one is ready.
        return frameMapLock.read {
            frameThumbnails.nearestEntry(frameId)
        }?.value
    }

    @MainThread
    @OnEvent(VideoState.PRESENTATION_TIME)
    protected fun onUpdateCurrentTime() {
        // Redraws on each presentation time change so the playhead follows playback.
        invalidate()
    }

    @MainThread
    @OnEvent(LoadState.VIDEO_SOURCE, VideoCompositionSettings.PARTS)
    protected fun updateVideoList() {
        if (selectedVideo == null) {
            updateThumbs()
        }
        updateFocus()
    }

    // Once the view has a parent it counts as attached, which lets selectedVideo reset thumbnails;
    // the zoom is refitted without animation for the new size.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (parent != null) {
            isAttached = true
        }
        updateFocus(false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // requestLayout is posted to run after the attach call returns rather than inside it.
        post {
            requestLayout()
        }
    }

    override fun onDetachedFromUI(stateHandler: StateHandler?) {
        // Cleared first so a selectedVideo change after detach no longer touches the thumbnail
        // cache.
        isAttached = false
        super.onDetachedFromUI(stateHandler)
    }

    init {
        // setWillNotDraw(false) makes the framework call draw for this view; the direction is
        // pinned to left-to-right because all time/pixel math grows to the right.
        setWillNotDraw(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
    }

    // Bumping the generation makes in-flight decodes discard their results, and clearing the
    // loading set lets the same indices be queued again for the new content.
    private fun updateThumbs() {
        frameMapLock.write {
            frameThumbnailUpdateId++
            frameThumbnails.clear()
            frameThumbnailLoading.clear()
        }
    }

    // Width between the paddings; at zoom 1 and offset 0, time 0 maps to paddingLeft and the full
    // duration to the right end of this span.
    private fun getSpanWidth() =
        (width - paddingRight) - paddingLeft

    // Pixel distance to time span at the current zoom: 100 px on a 1000 px span at zoom 2 for a 20
    // s video is 100 * 20 / 2000 = 1 s.
    private fun convertDisplayDistanceInTime(distanceInPixel: Float) =
        (distanceInPixel * videoDurationInNanoseconds / (getSpanWidth() * timeViewZoom)).roundToLong()

    // Screen x to time: with span 1000, zoom 2, duration 20 s and offset 2 s, paddingLeft + 400
    // gives 400 * 20 / 2000 = 4 s, plus 2 s = 6 s. Clamping, when asked, limits only the part
    // before the offset is added, to 0 through the duration.
    private fun convertPosToTime(posX: Float, doClamp: Boolean = true) =
        ((posX - paddingLeft) * videoDurationInNanoseconds / (getSpanWidth() * timeViewZoom)).roundToLong().let {
            timeViewOffset + if (doClamp) {
                MathUtils.clamp(it, 0L, videoDurationInNanoseconds)
            } else {
                it
            }
        }

    // Inverse of convertPosToTime: 6 s with the values above gives 1000 * 2 * (6 - 2) / 20 = 400
    // px past paddingLeft. The divisor is held at least 1, so a zero duration does not divide by
    // zero.
    private fun convertTimeToScreenPos(timeInNanoseconds: Long) =
        getSpanWidth() * timeViewZoom * (timeInNanoseconds - timeViewOffset) /
                videoDurationInNanoseconds.toFloat().butMin(1f) + paddingLeft

    private fun obtainViewArea() = MultiRect.obtain(
        0f,
        0f,
        width.toFloat(),
        height.toFloat()
    )

    // Area inside the paddings; the thumbnail slots take its height and fill its width.
    private fun obtainTimeLineArea() = MultiRect.obtain(
        paddingLeft.toFloat(),
        paddingTop.toFloat(),
        (paddingLeft + getSpanWidth()).toFloat(),
        (height - paddingBottom).toFloat()
    )

    // Pixel rectangle of the trimmed range; the end time is at least 1 ns before mapping and its
    // pixel is kept no left of the start, so the rectangle never inverts.
    private fun obtainTimeLineSelectionArea(): MultiRect {
        val spanHeight = (height - paddingTop).toFloat() - paddingBottom
        val startOffset = convertTimeToScreenPos(startTimeInNanoseconds)
        val endOffset = convertTimeToScreenPos(endTimeInNanoseconds.butMin(1L)).butMin(startOffset)
        return MultiRect.obtain(startOffset, paddingTop.toFloat(), endOffset, paddingTop + spanHeight)
    }

    // Selection grown by a handle width on each side and a border thickness on top and bottom;
    // this is the outer frame drawn around the range.
    private fun obtainTimeLineBounds() = obtainTimeLineSelectionArea().also { rect ->
        rect.addMargin(
            TIME_LINE_RANGE_THUMB_WIDTH_IN_DP * uiDensity,
            TIME_LINE_RANGE_BORDER_THICKNESS_IN_DP * uiDensity
        )
    }

    // Playhead bar centered on the current time and inset vertically by the thumb padding.
    private fun obtainThumbRect(): MultiRect {
        val playTimeThumpPos = convertTimeToScreenPos(currentTimeInNanoseconds)
        val playTimeThumpPadding = TIME_LINE_THUMB_PADDING_IN_DP * uiDensity
        return MultiRect.obtain(
            playTimeThumpPos - TIME_LINE_THUMB_WIDTH_IN_DP * uiDensity / 2f,
            playTimeThumpPadding,
            playTimeThumpPos + TIME_LINE_THUMB_WIDTH_IN_DP * uiDensity / 2f,
            height - playTimeThumpPadding
        )
    }

    // Strip one handle width wide just left of the selection, used for hit tests.
    private fun obtainLeftThumbRect(): MultiRect = obtainTimeLineSelectionArea().also { rect ->
        rect.setRight(rect.left)
        rect.setLeft(rect.left - TIME_LINE_RANGE_THUMB_WIDTH_IN_DP * uiDensity)
    }

    // Mirror of obtainLeftThumbRect on the right edge of the selection.
    private fun obtainRightThumbRect(): MultiRect = obtainTimeLineSelectionArea().also { rect ->
        rect.setLeft(rect.right)
        rect.setRight(rect.right + TIME_LINE_RANGE_THUMB_WIDTH_IN_DP * uiDensity)
    }

    // Grip mark rectangle centered on the given point; drawRangeMarker strokes its two vertical
    // edges.
    private fun obtainThumbMarkRect(posX: Float, posY: Float): MultiRect = MultiRect.obtain(
        posX - TIME_LINE_RANGE_THUMB_MARK_WIDTH_IN_DP * uiDensity / 2f,
        posY - TIME_LINE_RANGE_THUMB_MARK_HEIGHT_IN_DP * uiDensity / 2f,
        posX + TIME_LINE_RANGE_THUMB_MARK_WIDTH_IN_DP * uiDensity / 2f,
        posY + TIME_LINE_RANGE_THUMB_MARK_HEIGHT_IN_DP * uiDensity / 2f
    )

    private val frameThumbnailPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
    }

    // DST_IN keeps destination color scaled by the source alpha, so drawing with this paint fades
    // what is already there; at 0.3 the alpha byte is 77 and thumbnails outside the range show at
    // about 30 percent opacity.
    private val outSideAlphaCleanPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        val alphaValue = (TIME_LINE_OUTSIDE_ALPHA * 255).roundToInt()
        color = alphaValue shl 24 or (255 shl 16) or (255 shl 8) or 255
    }

    // Colors are read from the companion resource ids once, at construction; changing those ids
    // later affects only views created afterwards.
    private val timeLineBoundsColor = resources.getColor(TIME_LINE_RANGE_THUMB_COLOR_RES)
    private val timeLineBoundsLimitReachedColor = resources.getColor(TIME_LINE_RANGE_THUMB_LIMIT_REACHED_COLOR_RES)
    private val timeLineRangeThumbMarkColor = resources.getColor(TIME_LINE_RANGE_THUMB_MARK_COLOR_RES)
    private val timeLineRangeThumbMarkLimitReachedColor = resources.getColor(TIME_LINE_RANGE_THUMB_MARK_LIMIT_MARK_COLOR_RES)
    // Its color is replaced on each draw by the blend toward the limit color.
    private var timeLineBoundsPaint = Paint().apply {
        isAntiAlias = true
        color = timeLineBoundsColor
        style = Paint.Style.FILL
    }
    private var timeLineRangeThumbMarkPaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = TIME_LINE_RANGE_THUMB_MARK_THICKNESS_IN_DP * uiDensity
        color = timeLineRangeThumbMarkColor
    }
    private var durationTimeBackgroundPaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = TIME_LINE_RANGE_THUMB_MARK_THICKNESS_IN_DP * uiDensity
        color = resources.getColor(DURATION_TIME_BACKGROUND_COLOR_RES)
        style = Paint.Style.FILL
    }
    internal var durationTimeTextPaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = TIME_LINE_RANGE_THUMB_MARK_THICKNESS_IN_DP * uiDensity
        color = resources.getColor(DURATION_TIME_TEXT_COLOR_RES)
    }
    // DST_OUT erases destination pixels where it draws; used to punch the selection out of the
    // frame.
    private var cutOutPaint = Paint().apply {
        isAntiAlias = true
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    }
    private val timeLineThumpPaint = Paint().apply {
        isAntiAlias = true
        color = resources.getColor(TIME_LINE_THUMB_COLOR_RES)
    }

    // Created on first use, taking the text color set on durationTimeTextPaint at that moment.
    protected val drawableFont: DrawableFont by lazy {
        DrawableFont(Typeface.DEFAULT).also { font ->
            font.paint.color = durationTimeTextPaint.color
        }
    }

    @Suppress("UsePropertyAccessSyntax")
    override fun draw(canvas: Canvas) {
        // Rectangles bound with setRecycler are returned to this pool at the end of the pass.
        val pool = RecyclerMark.obtain()
        super.draw(canvas)
        val cornerRadius = TIME_LINE_RANGE_CORNER_RADIUS_IN_DP * uiDensity
        val viewArea = obtainViewArea()
        val timeLineArea = obtainTimeLineArea()
        val timeLineSelectedArea = obtainTimeLineSelectionArea() setRecycler pool
        val timeLineBounds = obtainTimeLineBounds() setRecycler pool
        val playTimeThumpRect = obtainThumbRect() setRecycler pool
        // Grip marks sit midway between the selection edge and the outer frame edge, which centers
        // them on each handle.
        val thumbMarkLeft = obtainThumbMarkRect(
            (timeLineSelectedArea.left + timeLineBounds.left)
                / 2, timeLineBounds.centerY()
        ) setRecycler pool
        val thumbMarkRight = obtainThumbMarkRect(
            ((timeLineSelectedArea.right + timeLineBounds.right)
                    / 2), timeLineBounds.centerY()
        ) setRecycler pool

        // Slots are as tall as the timeline and TARGET_FRAME_IMAGE_ASPECT times as wide, so a 1000
        // px span 44 px high expects 1000 / (44 * 15 / 44) = 66.7 slots.
        val thumbnailHeight = timeLineArea.height
        val expectedThumbnailCount = timeLineArea.width / (thumbnailHeight * TARGET_FRAME_IMAGE_ASPECT)
        val totalFrameCount = this.totalFrameCount
        /* first calculate on max zoom, then zoom plus */
        val maxZoom = (totalFrameCount / expectedThumbnailCount).roundToInt().upscaleToLog2()
        val zoomStep = timeViewZoom.roundToInt().upscaleToLog2()
        // Slots over the full duration at this zoom, in integer math: with 600 frames, maxZoom 16
        // and zoomStep 2 it is 600 / 16 * 2 = 74, each slot then standing for about 8 source
        // frames.
        val currentFrameCount = totalFrameCount / maxZoom.butMin(1) * zoomStep
        // Width that makes currentFrameCount slots span the zoomed timeline: 1000 * 2 / 74 is
        // about 27 px.
        val thumbnailWidth = timeLineArea.width * timeViewZoom / currentFrameCount
        val durationInNanoseconds = videoDurationInNanoseconds
        val minPos = convertTimeToScreenPos(0L)
        val maxPos = convertTimeToScreenPos(durationInNanoseconds)
        var frameOffset = convertTimeToScreenPos(0L)
        /* round to next frame for negative offset */
        if (frameOffset < 0) {
            // Keeps the grid aligned with time 0 while starting less than one slot left of the
            // view instead of walking every off-screen slot: -95 px with 27 px slots becomes -14
            // px.
            frameOffset %= thumbnailWidth
        }
        // Source rectangle inside the thumbnail bitmap, filled in the loop below.
        val frameCutOut = RectRecycler.obtain() setRecycler pool
        val thumbnailPostion = MultiRect.obtain(
            frameOffset,
            timeLineArea.top,
            frameOffset + thumbnailWidth,
            timeLineArea.bottom
        ) setRecycler pool

        val singleVideoMode = selectedVideo != null
        // Thumbnails go into their own layer so the finally block can fade the outside areas by
        // alpha without touching the frame drawn afterwards.
        if (currentFrameCount > 0 && isVideoLoaded) {
            /**finish off alpha */
            canvas.saveLayer(viewArea, null, Canvas.ALL_SAVE_FLAG)
            try {
                // Walks slot by slot until the right edge of the view.
                while (thumbnailPostion.left < viewArea.right) {
                    val frameTime: Long = convertPosToTime(thumbnailPostion.left, false)
                    // Snaps the slot to its grid index and scales it to a source frame: 5.1 s in a
                    // 20 s video with 74 slots gives round(18.87) = 19, times 600 / 74 gives frame
                    // 154, so a slot keeps asking for the same frame while scrolling.
                    val frame = (frameTime.toDouble() * currentFrameCount / durationInNanoseconds)
                        .roundToInt() * totalFrameCount / currentFrameCount
                    val videoPart = getPartAtNanoTime(frameTime.butMin(1L))
                    if (videoPart != null) {
                        // In composition mode a slot must not run past the end of its own part.
                        val partMaxPos = if (singleVideoMode)
                            maxPos
                        else
                            maxPos.butMax(convertTimeToScreenPos(videoPart.globalEndInNanoseconds))
                        // A slot is trimmed when it sticks out before time 0 or past its part's
                        // end.
                        val needTrim =
                            thumbnailPostion.left < minPos || thumbnailPostion.right > partMaxPos
                        val thumbnailFrame = if (!singleVideoMode) {
                            // In composition mode the frame is held inside the part, from just
                            // after its start to its end, so a slot at a boundary does not show
                            // the neighbor's frame.
                            frame.clamp(
                                (videoPart.globalStartInNanoseconds * totalFrameCount / durationInNanoseconds)
                                    .toInt() + 1,
                                (videoPart.globalEndInNanoseconds * totalFrameCount / durationInNanoseconds)
                                    .toInt()
                            )
                        } else {
                            frame
                        }
                        val frameContent = (getFrame(thumbnailFrame)
                            /* placeholder while the frame is not loaded yet */
                            ?: BitmapFactoryUtils.NOTHING_BITMAP)
                        // The source rectangle is a region of the bitmap centered for the slot's
                        // size, recomputed when the bitmap and rectangle sizes differ.
                        if (frameContent.width != frameCutOut.width()
                            || frameContent.height != frameCutOut.height()
                        ) {
                            MultiRect.generateCenteredRect(
                                MultiRect.obtainIn(pool),
                                thumbnailPostion.width.roundToInt(),
                                thumbnailPostion.height.roundToInt(),
                                frameContent.width,
                                frameContent.height,
                                true
                            ).round(frameCutOut)
                        }
                        if (needTrim) {
                            /* cut left and right, to save no-video-part */
                            MultiRect.obtainIn(pool, thumbnailPostion).also { rect ->
                                rect.setLeft(rect.left.butMin(minPos))
                                rect.setRight(rect.right.butMax(partMaxPos))
                                // The layer bounds clip the bitmap to the part of the slot that
                                // lies inside the video and the part.
                                canvas.saveLayer(rect, null, Canvas.ALL_SAVE_FLAG)
                            }
                        }
                        canvas.drawBitmap(frameContent, frameCutOut, thumbnailPostion, frameThumbnailPaint)
                        if (needTrim) {
                            canvas.restore()
                            // A slot cut at a part end restarts at that end, so the next part's
                            // thumbnails begin at its boundary instead of one slot later.
                            if (thumbnailPostion.left < partMaxPos) {
                                thumbnailPostion.offsetTo(partMaxPos, thumbnailPostion.top)
                                continue
                            }

                            // If the slot already starts at or after the part end, jump to the
                            // start of a later part if there is one; otherwise nothing follows and
                            // the loop stops.
                            val nextVideo = getPartAtNanoTime(frameTime.butMin(1L), 1)
                            if (nextVideo != null
                                && nextVideo.globalStartInNanoseconds >= videoPart.globalEndInNanoseconds
                            ) {
                                thumbnailPostion.offsetTo(
                                    convertTimeToScreenPos(nextVideo.globalStartInNanoseconds) + 1,
                                    thumbnailPostion.top
                                )
                                continue
                            }
                            break
                        }
                        thumbnailPostion.offset(thumbnailPostion.width, 0f)
                    } else {
                        // No part covers this time, so the slot is skipped.
                        thumbnailPostion.offset(thumbnailPostion.width, 0f)
                    }
                }
            } finally {
                /* cut unneeded pixel outside the timeline */
                MultiRect.obtainIn(pool, viewArea).also { rect ->
                    rect.setRight(timeLineSelectedArea.left)
                    // Both sides outside the selection are faded; the restore below then
                    // composites the layer onto the canvas.
                    canvas.drawRect(rect, outSideAlphaCleanPaint)
                }
                MultiRect.obtainIn(pool, viewArea).also { rect ->
                    rect.setLeft(timeLineSelectedArea.right)
                    canvas.drawRect(rect, outSideAlphaCleanPaint)
                }
                canvas.restore()
            }
        }

        // The frame gets its own layer so the DST_OUT cut removes only the frame inside the
        // selection, not the thumbnails under it.
        canvas.saveLayer(timeLineBounds, null, Canvas.ALL_SAVE_FLAG)
        // Blends toward the limit color by the current fade factor.
        timeLineBoundsPaint.color = interpolateColor(timeLineBoundsColor, timeLineBoundsLimitReachedColor, isLimitReachedProgress.clamp(0f, 1f))
        /**
         * First draw the time line bounds, then cut out the selected area from them.
         */
        canvas.drawRoundRect(timeLineBounds, cornerRadius, cornerRadius, timeLineBoundsPaint)
        canvas.drawRect(timeLineSelectedArea, cutOutPaint)
        canvas.restore()
        drawRangeMarker(canvas, thumbMarkLeft)
        drawRangeMarker(canvas, thumbMarkRight)
        if (advancedInformationMode) {
            // The label background is placed with its right edge at the selection's right edge,
            // but no farther right than the view edge, and its top at the selection's top; the
            // text is drawn at the translated origin. A zero-length range gets no label.
            with((endTimeInNanoseconds - startTimeInNanoseconds)
                .butMin(0L)) {
                if (this > 0L) {
                    val text = convertTimeToText(this)
                    val textBounds = drawableFont.boundsOf(text, 12 * uiDensity) setRecycler pool
                    val backgroundBounds = MultiRect.obtain(textBounds).also { rect ->
                        rect.addMargin(8 * uiDensity, 8 * uiDensity)
                    } setRecycler pool
                    canvas.save()
                    try {
                        canvas.translate(
                            timeLineSelectedArea.right
                                .butMax(viewArea.right)
                                    - backgroundBounds.width
                                    - backgroundBounds.left,
                            timeLineSelectedArea.top
                                - backgroundBounds.top
                        )
                        canvas.drawRect(backgroundBounds, durationTimeBackgroundPaint)
                        canvas.drawText(text, 0f, 0f, drawableFont.paint)
                    } finally {
                        canvas.restore()
                    }
                }
            }
        }

        // The playhead is hidden while a handle is dragged or the range is scrolled.
        if (currentDraggingThump == DraggedThump.TIME || currentDraggingThump == null) {
            canvas.drawRoundRect(
                playTimeThumpRect,
                playTimeThumpRect.width(),
                playTimeThumpRect.width(),
                timeLineThumpPaint
            )
        }

        if (isLimitReachedProgress > 0.0001f) {
            // Keeps redrawing until the limit flash has faded.
            postInvalidate()
        }
        pool.recycle()
    }

    // Strokes the left and right edges of the mark rect, inset by half the stroke so the lines
    // stay inside it, in the faded limit color.
    private fun drawRangeMarker(canvas: Canvas, rect: MultiRect) {
        val offset = timeLineRangeThumbMarkPaint.strokeWidth / 2f
        timeLineRangeThumbMarkPaint.color =
            interpolateColor(
                timeLineRangeThumbMarkColor,
                timeLineRangeThumbMarkLimitReachedColor,
                isLimitReachedProgress.clamp(0f, 1f)
            )
        canvas.drawLine(
            rect.left + offset,
            rect.top,
            rect.left + offset,
            rect.bottom,
            timeLineRangeThumbMarkPaint
        )
        canvas.drawLine(
            rect.right - offset,
            rect.top,
            rect.right - offset,
            rect.bottom,
            timeLineRangeThumbMarkPaint
        )
    }

    // Linear blend of each ARGB channel: from red 0 to red 200 at 0.25 gives 50. The callers clamp
    // progress to 0 through 1.
    private fun interpolateColor(from: Int, to: Int, clampedProgress: Float): Int {
        val oldRed = Color.red(from)
        val newRed = Color.red(to)
        val oldGreen = Color.green(from)
        val newGreen = Color.green(to)
        val oldBlue = Color.blue(from)
        val newBlue = Color.blue(to)
        val oldAlpha = Color.alpha(from)
        val newAlpha = Color.alpha(to)
        return Color.argb(
            (oldAlpha + ((newAlpha - oldAlpha) * clampedProgress)).roundToInt(),
            (oldRed + ((newRed - oldRed) * clampedProgress)).roundToInt(),
            (oldGreen + ((newGreen - oldGreen) * clampedProgress)).roundToInt(),
            (oldBlue + ((newBlue - oldBlue) * clampedProgress)).roundToInt()
        )
    }

    // Which part of the slider the current touch drags; currentDraggingThump holds null when no
    // touch is active.
    enum class DraggedThump {
        SCROLL, START, TIME, END
    }

    private var dragTrimStartPos = 0f
    // Captured at touch-down; a SCROLL drag moves the range from this start by the finger's total
    // x travel and keeps dragTrimDuration.
    private var dragTrimStartTime = 0L
    private var dragTrimDuration = 0L
    private var currentDraggingThump: DraggedThump? = null

    // Edge scroll speed while a handle is held past the timeline; negative moves left. Set in
    // onTouchEvent and consumed here each pass.
    private var timeShiftInNanosecondsPerSecond = 0L

    // Runs once per main-thread message pass while a drag is active, reposting itself with its own
    // time, so the elapsed time between passes drives edge scrolling.
    private fun startHandleUpdateLoop(lastTime: Long = System.currentTimeMillis()) {
        val time = System.currentTimeMillis()

        if (currentDraggingThump == DraggedThump.START || currentDraggingThump == DraggedThump.END) {
            if (timeShiftInNanosecondsPerSecond != 0L) {
                val timeDiff = time - lastTime
                if (timeDiff > 0) {
                    // Scales the per-second speed by the elapsed milliseconds: 2,000,000,000 ns/s
                    // over 16 ms is 32,000,000 ns.
                    val shift = (timeShiftInNanosecondsPerSecond / (1000f / timeDiff))
                        .roundToLong()
                    // The shift moves the dragged handle: left past the left edge, right past
                    // the right one.
                    if (currentDraggingThump == DraggedThump.START) {
                        startTimeInNanoseconds += shift
                    } else {
                        endTimeInNanoseconds += shift
                    }
                    // The view follows the handle, keeping the start no more than the rubber band
                    // offset right of the left edge and the end no more than that offset left of
                    // the right edge.
                    timeViewOffset = (timeViewOffset + shift).clamp(
                        startTimeInNanoseconds - convertDisplayDistanceInTime(RUBBER_BAND_OFFSET_IN_DP * uiDensity),
                        endTimeInNanoseconds - convertDisplayDistanceInTime(getSpanWidth() - RUBBER_BAND_OFFSET_IN_DP * uiDensity)
                    )
                }
            }
        }

        val tooltip = currentToolTip
        // Tooltip value for each drag kind; -1 means no drag and leaves the label as it is unless
        // a limit text applies.
        val lableValue = when (currentDraggingThump) {
            DraggedThump.SCROLL -> startTimeInNanoseconds
            DraggedThump.START -> startTimeInNanoseconds
            DraggedThump.TIME -> currentTimeInNanoseconds
            DraggedThump.END -> endTimeInNanoseconds
            else -> -1L
        }
        val trimDuration = trimDurationInNanoseconds
        // Length checks against the global minimum and maximum apply only without a selected part;
        // minReached and maxReached also count a length within 1 ns of the limit.
        val tooShort = selectedVideo == null && trimDuration < trimSettings.minimalVideoLengthInNanoseconds
        val minReached = selectedVideo == null && trimDuration <= trimSettings.minimalVideoLengthInNanoseconds + 1
        val maxReached = selectedVideo == null && trimDuration >= trimSettings.maximumVideoLengthInNanoseconds - 1
        val videoMinReached = startTimeInNanoseconds <= 0
        val videoMaxReached = endTimeInNanoseconds >= trimSettings.videoDurationInNanoseconds
        // The limit flashes for a START drag at time 0 or at a length limit, for END at the video
        // end or a length limit, and for any other drag at either video end.
        isLimitReached = when (currentDraggingThump) {
            DraggedThump.START -> videoMinReached || minReached || maxReached
            DraggedThump.END -> videoMaxReached || minReached || maxReached
            else -> videoMinReached || videoMaxReached
        }
        if (tooltip != null) {
            // The normal label shows unless a length limit is hit while dragging START or END; a
            // START drag at time 0 or an END drag at the video end with the maximum reached still
            // shows the normal label.
            if (!minReached && !maxReached ||
                (currentDraggingThump != DraggedThump.START || (videoMinReached && maxReached)) &&
                (currentDraggingThump != DraggedThump.END || (videoMaxReached && maxReached))
            ) {
                // A range below the minimum length is labeled too short, except while the playhead
                // is dragged.
                if (tooShort && currentDraggingThump != DraggedThump.TIME) {
                    tooltip.text = context.getString(R.string.vesdk_trim_too_short)
                    tooltip.updatePos(convertTimeToScreenPos(lableValue), -5 * uiDensity)
                } else if (lableValue >= 0L) {
                    tooltip.text = convertTimeToText(lableValue)
                    tooltip.updatePos(convertTimeToScreenPos(lableValue), -5 * uiDensity)
                }
            } else {
                tooltip.text = getLimitText(minReached)
                tooltip.updatePos(convertTimeToScreenPos(lableValue), -5 * uiDensity)
            }
        }
        // The loop ends once release sets currentDraggingThump to null.
        if (currentDraggingThump != null) {
            post { startHandleUpdateLoop(time) }
        }
    }

    @SuppressLint("StringFormatInvalid")
    private fun getLimitText(isMin: Boolean) = if (isMin) {
        if (SHOW_TIME_IN_MIN_LABEL) {
            context.getString(
                R.string.vesdk_trim_min_reached,
                TimeUtils.convertDurationInText(
                    trimSettings.minimalVideoLengthInNanoseconds
                )
            )
        } else {
            context.getString(R.string.vesdk_trim_min_reached)
        }
    } else {
        if (SHOW_TIME_IN_MAX_LABEL) {
            context.getString(
                R.string.vesdk_trim_max_reached,
                TimeUtils.convertDurationInText(
                    trimSettings.maximumVideoLengthInNanoseconds
                )
            )
        } else {
            context.getString(R.string.vesdk_trim_max_reached)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(rawEvent: MotionEvent): Boolean {
        val pool = RecyclerMark.obtain()
        var doRespondToEvent = false
        if (isVideoLoaded) {
            val event = TransformedMotionEvent.obtain(rawEvent) setRecycler pool
            // Targets are tested in the order left handle, right handle, playhead, each grown by
            // setMinSize, so where the grown areas overlap the earlier one wins; a touch hitting
            // none of them scrolls the range.
            if (event.isCheckpoint) {
                dragTrimStartPos = convertTimeToScreenPos(startTimeInNanoseconds)
                dragTrimStartTime = startTimeInNanoseconds
                dragTrimDuration = endTimeInNanoseconds - startTimeInNanoseconds

                (obtainLeftThumbRect() setRecycler pool).also {
                    it.setMinSize(TIME_LINE_RANGE_THUMB_TOUCH_OFFSET_IN_DP * uiDensity)
                }.let { test ->
                    if (event.isPositionHitting(test)) {
                        currentDraggingThump = DraggedThump.START
                        doRespondToEvent = true
                    } else {
                        (obtainRightThumbRect() setRecycler pool).also {
                            it.setMinSize(TIME_LINE_RANGE_THUMB_TOUCH_OFFSET_IN_DP * uiDensity)
                        }.let { rightTest ->
                            if (event.isPositionHitting(rightTest)) {
                                currentDraggingThump = DraggedThump.END
                                doRespondToEvent = true
                            } else {
                                (obtainThumbRect() setRecycler pool).also {
                                    it.setMinSize(TIME_LINE_RANGE_THUMB_TOUCH_OFFSET_IN_DP * uiDensity)
                                }.let {
                                    if (event.isPositionHitting(it)) {
                                        currentDraggingThump = DraggedThump.TIME
                                        doRespondToEvent = true
                                    } else {
                                        doRespondToEvent = true
                                        currentDraggingThump = DraggedThump.SCROLL
                                    }
                                }
                            }
                        }
                    }
                }

                // Starts the update loop, replaces any old tooltip with an empty one for the loop
                // to fill, and tells the player that seeking begins.
                startHandleUpdateLoop()
                currentToolTip?.remove()
                currentToolTip = ImgLyTooltip.showIn(this, "")
                videoState.startSeek()
            } else if (event.isRelease) {
                currentToolTip?.remove()
                currentToolTip = null
                // stopSeek is called only for a drag that started seeking here.
                if (currentDraggingThump != null) {
                    videoState.stopSeek()
                }
                currentDraggingThump = null
                // Animates the zoom to fit the final range.
                updateFocus()
            } else {
                val timeLineArea = obtainTimeLineArea() setRecycler pool
                val diff = event.obtainTransformDifference() setRecycler pool
                // Edge scrolling: past a mark ACCELERATION_OFFSET_IN_DP outside the timeline the
                // speed grows with distance, at least 1 ns/s in size; with 5,000,000 ns per pixel,
                // 10 px past the right mark gives 5,000,000 * 10 * 20 = 1,000,000,000 ns/s.
                val timePerPixel = dragTrimDuration / (timeLineArea.width)
                val decelerationMark = timeLineArea.left - ACCELERATION_OFFSET_IN_DP * uiDensity
                val accelerationMark = timeLineArea.right + ACCELERATION_OFFSET_IN_DP * uiDensity
                timeShiftInNanosecondsPerSecond = when {
                    diff.currentX < decelerationMark ->
                        -(timePerPixel * (decelerationMark - diff.currentX) * 20)
                            .butMin(1f)
                    diff.currentX > accelerationMark ->
                        (timePerPixel * (diff.currentX - accelerationMark) * 20)
                            .butMin(1f)
                    else -> 0f
                }.roundToLong()
                // Finger x as time, clamped to the duration before the view offset is added.
                val value = convertPosToTime(diff.currentX)
                if (currentDraggingThump != null) {
                    doRespondToEvent = true
                    when (currentDraggingThump!!) {
                        DraggedThump.START -> {
                            // Moving a handle also seeks the playhead to it, so the frame at the
                            // cut is shown.
                            startTimeInNanoseconds = value
                            currentTimeInNanoseconds = startTimeInNanoseconds
                        }
                        DraggedThump.TIME -> {
                            currentTimeInNanoseconds = value
                        }
                        DraggedThump.END -> {
                            endTimeInNanoseconds = value
                            currentTimeInNanoseconds = endTimeInNanoseconds
                        }
                        DraggedThump.SCROLL -> {
                            // Dragging right moves the range earlier by the finger's travel
                            // converted to time, never below 0, while its length stays the same;
                            // the zoom is refitted without animation to follow.
                            with((diff.xDiff * videoDurationInNanoseconds / (getSpanWidth() * timeViewZoom)).roundToLong().let {
                                (dragTrimStartTime - it)
                                    .butMin(0L)
                            }) {
                                setStartAndDuration(this, dragTrimDuration)
                            }
                            currentTimeInNanoseconds = startTimeInNanoseconds
                            updateFocus(false)
                        }
                    }
                } else {
                    // Without a drag target the playhead seeks to 1 ns before the touched time.
                    currentTimeInNanoseconds = value - 1
                }
            }
        }
        // The pool is recycled only after super.onTouchEvent has run.
        return (doRespondToEvent || super.onTouchEvent(rawEvent))
            .also { pool.recycle() }
    }

    private fun setStartAndDuration(startTime: Long, duration: Long) {
        // Globally, TrimSettings applies start and duration in one call. For a part, the start is
        // capped so start plus duration fits the part length, and both bounds then pass through
        // their clamping setters.
        if (selectedVideo == null) {
            trimSettings.setStartAndDuration(startTime, duration, TimeUnit.NANOSECONDS)
        } else {
            startTime
                .butMax(videoDurationInNanoseconds - duration)
                .also { newStartInNano ->
                    startTimeInNanoseconds = newStartInNano
                    endTimeInNanoseconds = newStartInNano + duration
                    // Again, as the first set was held below the old end when moving right.
                    startTimeInNanoseconds = newStartInNano
                }
        }
    }

    // Formats minutes, seconds and tenths: 75.35 s gives 1, 15 and 350 ms / 100 = 3. With
    // DISPLAY_FRAME_INSTEAD_OF_FRACTION_OF_SECOND the last field is the frame within the second
    // instead.
    private fun convertTimeToText(timeInNanoseconds: Long): String {
        val second = timeInNanoseconds.convert(
            TimeUnit.NANOSECONDS,
            TimeUnit.SECONDS
        )
        val minute = second / 60
        val secondOfMinute = second - (minute * 60)
        val frame = if (DISPLAY_FRAME_INSTEAD_OF_FRACTION_OF_SECOND) {
            @Suppress("LiftReturnOrAssignment")
            ((timeInNanoseconds % ONE_SECOND_IN_NANOSECONDS) / singleFrameDuration).toInt()
        } else {
            (timeInNanoseconds
                .convert(
                    TimeUnit.NANOSECONDS,
                    TimeUnit.MILLISECONDS
                ) % 1000 / 100)
                .toInt()
        }
        return resources.getString(
            R.string.vesdk_trim_slider_duration,
            minute,
            secondOfMinute,
            frame
        )
    }

    // Fits the trimmed range to the span with zoom = duration / range and offset = start: a 5 s
    // range in a 20 s video gives zoom 4, putting the start at paddingLeft and the end at the
    // span's right end. Does nothing while autoZoomEnabled is off.
    private fun updateFocus(animated: Boolean = true) {
        if (autoZoomEnabled) {
            keepFocusAnimation?.cancel()
            val trimDuration = endTimeInNanoseconds - startTimeInNanoseconds
            val newZoom = videoDurationInNanoseconds.toFloat() / trimDuration
            val newTime = startTimeInNanoseconds
            if (animated) {
                // Zoom and offset animate together for 500 ms after a 100 ms delay; the offset
                // runs through a Double evaluator and is rounded back to nanoseconds on each
                // frame.
                keepFocusAnimation = AnimatorSet().apply {
                    playTogether(
                        ObjectAnimator.ofFloat(this@TrimSlider, "timeViewZoom", timeViewZoom, newZoom).apply {
                            interpolator = AccelerateDecelerateInterpolator()
                        },
                        ValueAnimator.ofObject(DoubleEvaluator(), timeViewOffset, newTime).apply {
                            addUpdateListener { timeViewOffset = (it.animatedValue as Double).roundToLong() }
                            interpolator = DecelerateInterpolator()
                        }
                    )
                    duration = 500L
                    startDelay = 100L
                    start()
                }
            } else {
                timeViewZoom = newZoom
                timeViewOffset = newTime
            }
        }
    }

    override fun onLayout(changedCanvas: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changedCanvas, left, top, right, bottom)
        // On Android 10 and later, strips as wide as the system gesture insets on the left and
        // right are excluded from system gestures, so drags on handles near the screen edges reach
        // this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            rootView.rootWindowInsets.systemGestureInsets.also { insets ->
                exclusionRects[0].set(0, 0, insets.left, height)
                exclusionRects[1].set(width - insets.right, 0, width, height)
                setSystemGestureExclusionRects(exclusionRects)
            }
        }
    }

    // Public mutable tuning values read where they are used: most dp sizes are multiplied by
    // uiDensity at each use, while color ids and paint stroke widths are read at construction.
    companion object {
        /** Feature toggling values **/

        @JvmField
        var SHOW_TIME_IN_MIN_LABEL = false

        @JvmField
        var SHOW_TIME_IN_MAX_LABEL = false

        /**
         * This could change the aspect ration of the video frame images
         * by change the default and minimum with
         */
        @JvmField
        var TARGET_FRAME_IMAGE_ASPECT = 15f / 44f

        @JvmField
        var TIME_LINE_OUTSIDE_ALPHA = 0.3f

        /** dimens **/

        @JvmField
        var TIME_LINE_THUMB_PADDING_IN_DP = 4f

        @JvmField
        var TIME_LINE_THUMB_WIDTH_IN_DP = 4f

        /**
         * Space kept between a dragged handle and the view edge while the view follows it.
         */
        const val RUBBER_BAND_OFFSET_IN_DP = 10

        @JvmField
        var TIME_LINE_RANGE_CORNER_RADIUS_IN_DP = 4f

        @JvmField
        var TIME_LINE_RANGE_THUMB_WIDTH_IN_DP = 24f

        @JvmField
        var TIME_LINE_RANGE_BORDER_THICKNESS_IN_DP = 4f

        @JvmField
        var TIME_LINE_RANGE_THUMB_MARK_WIDTH_IN_DP = 8f

        @JvmField
        var TIME_LINE_RANGE_THUMB_MARK_HEIGHT_IN_DP = 20f

        @JvmField
        var TIME_LINE_RANGE_THUMB_MARK_THICKNESS_IN_DP = 2f

        /**
         * Size passed to setMinSize for the handle and playhead hit areas.
         */
        @JvmField
        var TIME_LINE_RANGE_THUMB_TOUCH_OFFSET_IN_DP = 46f

        /**
         * Distance outside the timeline at which edge scrolling starts.
         */
        @JvmField
        var ACCELERATION_OFFSET_IN_DP = 23f

        @JvmField
        var DISPLAY_FRAME_INSTEAD_OF_FRACTION_OF_SECOND = false

        /**
         * Int constants, widened to Long in the time arithmetic.
         */
        const val ONE_SECOND_IN_NANOSECONDS = 1000000000
        const val HALF_SECOND_IN_NANOSECONDS = 500000000

        /** anim speed **/
        @JvmField
        var LIMIT_REACHED_COLOR_ANIMATION_TIME = 500L

        @JvmField
        @ColorRes
        var TIME_LINE_THUMB_COLOR_RES = R.color.imgly_thumb_handle_color

        @JvmField
        @ColorRes
        var TIME_LINE_RANGE_THUMB_LIMIT_REACHED_COLOR_RES = R.color.imgly_time_line_range_limit_reached_color

        @JvmField
        @ColorRes
        var TIME_LINE_RANGE_THUMB_MARK_LIMIT_MARK_COLOR_RES = R.color.imgly_thumb_handle_limit_reached_color

        @JvmField
        @ColorRes
        var TIME_LINE_RANGE_THUMB_COLOR_RES = R.color.imgly_time_line_range_color

        @JvmField
        @ColorRes
        var TIME_LINE_RANGE_THUMB_MARK_COLOR_RES = R.color.imgly_thumb_handle_color

        @JvmField
        @ColorRes
        var DURATION_TIME_BACKGROUND_COLOR_RES = R.color.imgly_tooltip_background_color

        @JvmField
        @ColorRes
        var DURATION_TIME_TEXT_COLOR_RES = R.color.imgly_text_on_image_color
    }
}
