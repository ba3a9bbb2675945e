/*
 * Keeps live video drawn beneath the activity's own views. There is one positioned underlay
 * surface for a single bound core, plus a tile layer with one surface per Multi-View slot. install
 * must run first: it adds both layers at index 0 of the content view, and bindCore, bindSlot and
 * setSlotRect do nothing useful until then. setRect, setVisible, park and setTilesVisible all feed
 * one visibility rule for the underlay root. A black shutter hides stale frames after a park until
 * the new core's first frame or an 8-second timeout. Raising a tile above the others starts a
 * frame-count probe whose verdict goes to onPipVerdict.
 */
package com.example.iptv_client

import android.app.Activity
import android.util.Log
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.ui.AspectRatioFrameLayout

/**
 * A single video surface layer added beneath the activity's content, plus
 * a tile layer holding one surface per Multi-View slot.
 */
object TivraVideoUnderlay {
    private const val TAG = "TivraUnderlay"

    /**
     * Fullscreen layer added to the content view. Its context is compared with the activity passed
     * to install to detect a repeated call. It stays null until install.
     */
    private var root: FrameLayout? = null
    /** Aspect-ratio frame wrapping the underlay surface. */
    private var aspectFrame: AspectRatioFrameLayout? = null
    /** 0 = fit; 1 and 2 = scaled-up fit; 3 = fill; 4 = fit at a forced 4:3. */
    private var currentAspectMode: Int = 0
    /**
     * Top-left-anchored box whose margins and size setRect writes. It holds the aspect frame and
     * the shutter, so both move together.
     */
    private var positionBox: FrameLayout? = null
    /**
     * Underlay SurfaceView. Its holder supplies surfaces to the bound core through
     * validHolderSurface and reattachIfNeeded.
     */
    private var surfaceView: SurfaceView? = null
    /**
     * Opaque black view stacked over the aspect frame inside the box. raiseShutter shows it and
     * lowerShutter hides it.
     */
    private var shutter: View? = null

    /** True between the underlay surface's surfaceCreated and surfaceDestroyed. */
    @Volatile private var surfaceReady = false

    /**
     * Core rendering into the underlay. Hooks compare against it by identity, so callbacks from a
     * replaced core are ignored.
     */
    private var core: TivraMedia3LiveCore? = null
    /**
     * Last value passed to setVisible. It is one of the three inputs to the root visibility rule,
     * with parked and tilesOwnScreen.
     */
    private var wantVisible = false
    /** While parked the root is transparent and hidden; [setVisible] with
     *  true un-parks it. */
    private var parked = false
    /**
     * Set by park. It is consumed, by raising the shutter, when either the bound core starts an
     * open or a new core is bound. Unparking clears it without raising the shutter if the core is
     * already playing.
     */
    private var shutterArmed = false
    /** Multi-View tiles are on screen; feeds the root visibility rule. */
    private var tilesOwnScreen = false

    // ── Multi-View tile surfaces ───────────────────────────────────────
    //
    // Each slot is its own SurfaceView bound to one core, placed in
    // [tilesRoot], whose black background shows behind empty tiles.
    private class Slot(val box: FrameLayout, val frame: AspectRatioFrameLayout, val sv: SurfaceView) {
        /**
         * Core rendering into this slot's surface. It is null once the slot is released or before
         * bindSlot.
         */
        var core: TivraMedia3LiveCore? = null
        /**
         * True between this slot's surfaceCreated and surfaceDestroyed. The surface source given
         * in bindSlot checks it.
         */
        @Volatile var ready = false
        /** 0 = base layer, >0 = media overlay above the base tiles. */
        var z = 0
    }
    /**
     * Slots keyed by the caller's slot id. restoreBaseOrder sorts the ids itself rather than
     * relying on map order.
     */
    private val slots = mutableMapOf<Int, Slot>()
    /**
     * Container for all slot boxes, with a black background. install re-creates it for each host
     * activity.
     */
    private var tilesRoot: FrameLayout? = null

    // ── PiP overlap probe ──────────────────────────────────────────────
    /** Verdict of the probe; null until decided. */
    private var pipVerdict: PipOverlapProbe.Verdict? = null
    /**
     * Guards against overlapping probes, so at most one delayed finishPipProbe is pending.
     */
    private var pipProbeRunning = false
    /** Caps how often the probe is re-armed. */
    private var pipProbeAttempts = 0
    /** Invoked once the probe reaches a verdict (true = supported). */
    var onPipVerdict: ((Boolean) -> Unit)? = null

    /** Adds the underlay beneath all content in [activity]'s window. A
     *  repeated call for the same activity is a no-op; a new activity
     *  rebuilds the layers, detaching the surface from the bound core
     *  first so it is attached again to the new holder. */
    fun install(activity: Activity) {
        // Same activity, compared by identity: the layers already exist in this window.
        if (root != null && root?.context === activity) return
        // Host changed: the core is detached before the references are dropped, so it does not
        // keep a surface from the old window. Every flag is reset, so the new root starts hidden,
        // unparked and unarmed.
        if (root != null) {
            Log.i(TAG, "install: new host activity — rebuilding underlay (old layer belonged to a dead window)")
            core?.detachSurface()
            surfaceReady = false
            (root?.parent as? ViewGroup)?.removeView(root)
            root = null; aspectFrame = null; positionBox = null; surfaceView = null
            shutter = null
            parked = false; shutterArmed = false
            wantVisible = false; tilesOwnScreen = false
        }
        // Surface that the bound core draws into. It receives its holder callback below.
        val sv = SurfaceView(activity).apply {
            // The whole hierarchy stays out of input focus.
            isFocusable = false
            isFocusableInTouchMode = false
        }
        // Aspect-preserving wrapper around the surface.
        val aspectFrame = AspectRatioFrameLayout(activity).apply {
            // Starts in fit mode; applyAspect switches to fill for aspect mode 3.
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            addView(sv, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
            isFocusable = false
            isFocusableInTouchMode = false
        }
        val shutterView = View(activity).apply {
            // Black shutter, hidden until raiseShutter.
            setBackgroundColor(0xFF000000.toInt())
            visibility = View.GONE
            isFocusable = false
            isFocusableInTouchMode = false
        }
        // Positioning box anchored top-left: setRect moves and sizes it;
        // it holds the aspect frame and the shutter.
        val box = FrameLayout(activity).apply {
            // Gravity.CENTER keeps the fitted frame centred in the box when its aspect ratio makes
            // it narrower or shorter than the box.
            addView(aspectFrame, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER,
            ))
            // Added after the aspect frame, so it draws on top and covers the video area when
            // visible.
            addView(shutterView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
            isFocusable = false
            isFocusableInTouchMode = false
        }
        val rootView = FrameLayout(activity).apply {
            setBackgroundColor(0xFF000000.toInt()) // letterbox bars stay black
            // The box starts at 0×0 in the top-left corner. Nothing shows until setRect gives it a
            // size.
            addView(box, FrameLayout.LayoutParams(0, 0, Gravity.TOP or Gravity.LEFT))
            // Starts hidden until setVisible.
            visibility = View.GONE
            isFocusable = false
            isFocusableInTouchMode = false
        }
        positionBox = box
        this.shutter = shutterView
        // Reads core at callback time, so whichever core is bound when the surface appears or
        // disappears gets it attached or detached.
        sv.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                Log.i(TAG, "underlay surfaceCreated")
                surfaceReady = true
                core?.attachSurface(holder.surface)
            }
            // Size changes need no action here; layout and applyAspect handle geometry.
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                Log.i(TAG, "underlay surfaceDestroyed")
                surfaceReady = false
                core?.detachSurface()
            }
        })
        // Index 0 → below the existing content.
        activity.findViewById<ViewGroup>(android.R.id.content).addView(
            rootView, 0,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        // Fields are assigned only after the root is in the window. positionBox and shutter were
        // set earlier, before the callback could fire.
        root = rootView
        this.aspectFrame = aspectFrame
        surfaceView = sv

        // Slot surfaces belong to the previous window: drop them so the
        // next tile is rebuilt against this one.
        releaseAllSlots()
        (tilesRoot?.parent as? ViewGroup)?.removeView(tilesRoot)
        // Also inserted at index 0, after the root, so the tile layer sits beneath the underlay
        // root, which in turn sits beneath the app content. The root must be hidden for the tiles
        // to show through.
        val tiles = FrameLayout(activity).apply {
            setBackgroundColor(0xFF000000.toInt()) // placeholders read black
            visibility = View.GONE
            isFocusable = false
            isFocusableInTouchMode = false
        }
        activity.findViewById<ViewGroup>(android.R.id.content).addView(
            tiles, 0,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        // From here ensureSlot can create tile surfaces in this window.
        tilesRoot = tiles
        Log.i(TAG, "installed beneath content")
    }

    /** Binds the core that renders into the underlay and wires its surface
     *  source and view hooks. */
    fun bindCore(c: TivraMedia3LiveCore?) {
        Log.i(TAG, "bindCore " + (if (c == null) "null" else "core") + " (was " + (if (core == null) "null" else "core") + ")")
        // Rebinding the same core keeps its hooks and only makes sure it still holds a valid
        // surface.
        if (core === c) {
            reattachIfNeeded("bindCore same core")
            return
        }
        core?.let { old ->
            old.detachSurface()
            clearHooks(old)
        }
        core = c
        if (c != null) {

            // Gives the core a way to pull the current surface on demand. It yields null unless
            // the surface is created and valid.
            c.surfaceSource = { validHolderSurface() }
            // Identity and arming are checked inside onOpenStart, so the hook stays harmless after
            // a rebind.
            c.onOpenStartForView = { this.onOpenStart(c) }
            c.onFirstFrameForView = {
                // Identity-gated: a late frame from a replaced core must not
                // drop the current core's shutter.
                if (core === c) lowerShutter("first frame")
            }
            // A park armed the shutter: the new core starts behind it.
            if (shutterArmed) {
                // Cleared before raising, so the open start of this core does not raise the
                // shutter a second time.
                shutterArmed = false
                raiseShutter("new core after park")
            }
        }
        // If the SurfaceView is already created, attach now.
        val holder = surfaceView?.holder
        // If the surface does not exist yet, the surfaceCreated callback attaches it later,
        // because it reads core then.
        if (c != null && surfaceReady && holder?.surface?.isValid == true) c.attachSurface(holder.surface)
        // Keep the frame's aspect ratio in step with the video size.
        if (c != null) {
            // Applies the current mode and any size the core already knows. The size hook then
            // reapplies it on each reported size change.
            applyAspect()
            c.onSizeForView = { _, _ -> applyAspect() }
        }
    }

    /** Positions and sizes the underlay's box (or, without one, the aspect
     *  frame) and shows it. */
    fun setRect(l: Int, t: Int, w: Int, h: Int) {
        // Normal path: only the box moves. The aspect frame and shutter fill it.
        val box = positionBox
        if (box != null) {
            (box.layoutParams as FrameLayout.LayoutParams).apply {
                leftMargin = l; topMargin = t; width = w; height = h
            }
            // Assigning layoutParams back requests a new layout, so the changed margins and size
            // take effect.
            box.layoutParams = box.layoutParams // invalidate
            Log.i(TAG, "setRect l=$l t=$t w=$w h=$h (visible→true)")
            // Positioning implies showing, so a later setVisible(false) is needed to hide the
            // layer again.
            setVisible(true)
            return
        }
        Log.i(TAG, "setRect l=$l t=$t w=$w h=$h (visible→true)")
        // Without a box the aspect frame itself is positioned. Before install both are null and
        // the call returns without showing anything.
        val frame = aspectFrame ?: return
        (frame.layoutParams as FrameLayout.LayoutParams).apply {
            leftMargin = l; topMargin = t; width = w; height = h
        }
        frame.layoutParams = frame.layoutParams // invalidate
        setVisible(true)
    }

    /**
     * Records the request, un-parks on show, re-evaluates the root, and re-attaches the surface
     * only when the root actually ends up shown.
     */
    fun setVisible(visible: Boolean) {
        wantVisible = visible
        Log.i(TAG, if (visible && tilesOwnScreen) "setVisible true (held: Multi-View owns the screen)" else "setVisible $visible")
        // A show un-parks the root; the shutter stays armed unless the core
        // is already playing.
        if (visible && parked) {
            parked = false
            root?.alpha = 1f
            val live = core
            // A core that is already playing does not get the shutter on its next open. A core
            // that is not playing keeps shutterArmed, so its next open starts behind black.
            if (live != null && live.isPlaying()) shutterArmed = false
            Log.i(TAG, "unparked (armed=$shutterArmed)")
        }
        // While Multi-View owns the screen the root stays hidden, so no reattach is attempted
        // until setTilesVisible(false).
        if (applyRootVisibility() && visible) reattachIfNeeded("re-show")
    }

    /** Applies [UnderlayLayerRule] to the fullscreen root.
     *  Returns whether the root ended up shown. */
    private fun applyRootVisibility(): Boolean {
        // Visibility depends on all three flags together. A caller that changes any of them must
        // call this again.
        val shown = UnderlayLayerRule.rootShown(wantVisible, parked, tilesOwnScreen)
        root?.visibility = if (shown) View.VISIBLE else View.GONE
        return shown
    }

    /** Hides the video (alpha 0) while keeping the SurfaceView alive, and
     *  arms the shutter for the next open. */
    fun park() {
        Log.i(TAG, "park (alpha 0, surface kept; ready=$surfaceReady)")
        // Before install, park is a no-op and leaves the flags untouched.
        val r = root ?: return
        parked = true
        shutterArmed = true
        // Alpha drops first. The rule then decides visibility with parked now true.
        r.alpha = 0f
        applyRootVisibility()
    }

    /** The holder's surface, only while it is created and valid. */
    private fun validHolderSurface(): android.view.Surface? {
        // Same readiness test used by reattachIfNeeded and the surface source.
        val s = surfaceView?.holder?.surface
        return if (surfaceReady && s != null && s.isValid) s else null
    }

    /** Re-attaches the holder surface when the bound core lacks one and a
     *  valid surface is available. */
    private fun reattachIfNeeded(reason: String) {
        // Nothing to do without a bound core.
        val c = core ?: return
        val holderSurface = surfaceView?.holder?.surface
        val haveSurface = surfaceReady && holderSurface != null && holderSurface.isValid
        // LiveSurfaceDecision compares whether the core already holds a surface with whether a
        // valid holder surface exists. When the result is true, holderSurface is non-null because
        // haveSurface required it.
        if (LiveSurfaceDecision.needsReattach(c.hasSurface, haveSurface)) {
            val s = "[media3-live] surface re-attached on $reason"
            Log.i(TAG, s)
            Media3PlayerCore.telemetry?.invoke("[underlay] $s")
            c.attachSurface(holderSurface!!)
        } else if (!c.hasSurface) {
            val s = "attachSurface: null surface ($reason; waiting for surfaceCreated)"
            Log.i(TAG, s)
            Media3PlayerCore.telemetry?.invoke("[underlay] $s")
        }
    }

    /** Raises the shutter when the bound core starts opening while the
     *  shutter is armed by a park. */
    private fun onOpenStart(c: TivraMedia3LiveCore) {
        // Only the bound core, and only once per park, can raise the shutter.
        if (core !== c || !shutterArmed) return
        shutterArmed = false
        raiseShutter("open after park")
    }

    private fun raiseShutter(reason: String) {
        // Before install there is no shutter, so raising does nothing.
        val s = shutter ?: return
        Log.i(TAG, "shutter up ($reason)")
        s.visibility = View.VISIBLE
        // Safety net: if the first frame never comes, drop the shutter.
        s.removeCallbacks(lowerShutterRunnable)
        s.postDelayed(lowerShutterRunnable, 8000)
    }

    /**
     * A single Runnable instance, so removeCallbacks can find and cancel a pending timeout.
     */
    private val lowerShutterRunnable = Runnable { lowerShutter("timeout") }
    private fun lowerShutter(reason: String) {
        val s = shutter ?: return
        // Every lowering cancels the pending timeout, whatever its reason.
        s.removeCallbacks(lowerShutterRunnable)
        // The shutter is already down: this only avoids a redundant log and visibility write.
        if (s.visibility != View.GONE) {
            Log.i(TAG, "shutter down ($reason)")
            s.visibility = View.GONE
        }
    }

    /**
     * Detaches the surface source, open-start and first-frame hooks from a core that is no longer
     * the underlay core.
     */
    private fun clearHooks(c: TivraMedia3LiveCore) {
        c.surfaceSource = null; c.onOpenStartForView = null; c.onFirstFrameForView = null
    }

    /**
     * The mode is stored even before install. bindCore applies it later through applyAspect.
     */
    fun setAspectMode(mode: Int) {
        Log.i(TAG, "setAspectMode $mode (frame=${aspectFrame != null})")
        currentAspectMode = mode
        applyAspect()
    }

    /** Applies [currentAspectMode] and the core's video size to the frame. */
    private fun applyAspect() {
        val frame = aspectFrame ?: return
        // Only mode 3 fills and crops; every other mode fits inside the box.
        frame.resizeMode = if (currentAspectMode == 3) AspectRatioFrameLayout.RESIZE_MODE_FILL
            else AspectRatioFrameLayout.RESIZE_MODE_FIT
        // Modes 1 and 2 enlarge the fitted frame by scaling. For example, a 1600×900 frame in mode
        // 2 is drawn 2150.4×1209.6.
        val scale = when (currentAspectMode) {
            1 -> 1.15f
            2 -> 1.344f
            else -> 1f
        }
        frame.scaleX = scale
        frame.scaleY = scale
        // Mode 4 forces 4:3 whatever size the core reports.
        if (currentAspectMode == 4) {
            frame.setAspectRatio(4f / 3f)
            return
        }
        val c = core
        // An unknown 0×0 size keeps the last ratio. For example, 1920×1080 gives 1.777…
        if (c != null && c.videoW > 0 && c.videoH > 0) {
            frame.setAspectRatio(c.videoW.toFloat() / c.videoH)
        }
    }

    /** Clears the hooks only when [c] is the bound underlay core, and frees
     *  any tile slot bound to [c]. */
    fun unbindCore(c: TivraMedia3LiveCore) {
        // The underlay binding is released only when [c] is the bound core. The slot search below
        // runs regardless.
        if (core === c) {
            clearHooks(c)
            core = null
            // Drops the shutter and its timeout so a disposed core cannot leave the screen black.
            lowerShutter("core disposed")
            Log.i(TAG, "unbindCore: underlay core released")
        }
        // Only the first slot holding [c] is freed.
        val slotEntry = slots.entries.firstOrNull { it.value.core === c }
        if (slotEntry != null) {
            slotEntry.value.core?.detachSurface()
            slotEntry.value.core = null
            (slotEntry.value.box.parent as? ViewGroup)?.removeView(slotEntry.value.box)
            slots.remove(slotEntry.key)
            Log.i(TAG, "unbindCore: slot ${slotEntry.key} released")
            // The tile layer hides once its last slot is gone.
            if (slots.isEmpty()) tilesRoot?.visibility = View.GONE
        }
    }

    // ── Multi-View tile API ────────────────────────────────────────────

    /** Detaches every slot's core, removes all slots and hides the tile
     *  layer. */
    fun releaseAllSlots() {
        // Each core is detached before its box leaves the layer.
        for ((id, slot) in slots) {
            slot.core?.detachSurface()
            slot.core = null
            (slot.box.parent as? ViewGroup)?.removeView(slot.box)
            Log.i(TAG, "releaseAllSlots: slot $id")
        }
        slots.clear()
        // Resetting the attempt count lets a new Multi-View session probe again. A verdict already
        // reached is kept.
        pipProbeAttempts = 0
        tilesRoot?.visibility = View.GONE
    }

    /** Returns the slot for [slotId], creating it in [tilesRoot] if needed;
     *  null when the tile layer is not installed. */
    private fun ensureSlot(slotId: Int): Slot? {
        // Existing slots are reused as they are.
        slots[slotId]?.let { return it }
        // Before install there is no tile layer, so callers get null.
        val tiles = tilesRoot ?: return null
        val sv = SurfaceView(tiles.context).apply {
            isFocusable = false
            isFocusableInTouchMode = false
        }
        // Same aspect-preserving wrapper as the fullscreen surface.
        val frame = AspectRatioFrameLayout(tiles.context).apply {
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            // 16:9 until the core reports its video size.
            setAspectRatio(16f / 9f)
            addView(sv, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
            isFocusable = false
            isFocusableInTouchMode = false
        }
        val box = FrameLayout(tiles.context).apply {
            // The box stays black around the fitted frame and while no video is drawn.
            setBackgroundColor(0xFF000000.toInt()) // black placeholder
            addView(frame, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER,
            ))
            isFocusable = false
            isFocusableInTouchMode = false
        }
        val slot = Slot(box, frame, sv)
        // Mirrors the underlay callback per slot. It reads slot.core at callback time, so a core
        // bound before the surface exists is attached on creation.
        sv.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                slot.ready = true
                slot.core?.attachSurface(holder.surface)
                Log.i(TAG, "slot $slotId surfaceCreated")
            }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                slot.ready = false
                slot.core?.detachSurface()
                Log.i(TAG, "slot $slotId surfaceDestroyed")
            }
        })
        // New boxes start at 0×0 top-left until setSlotRect sizes them.
        tiles.addView(box, FrameLayout.LayoutParams(0, 0, Gravity.TOP or Gravity.LEFT))
        // Registered only after the callback is set up, so later lookups always find a fully wired
        // slot.
        slots[slotId] = slot
        return slot
    }

    /** Binds [core] to slot [slotId]'s surface; a different core already on
     *  the slot is detached first. */
    fun bindSlot(slotId: Int, core: TivraMedia3LiveCore) {
        val slot = ensureSlot(slotId) ?: run {
            Log.w(TAG, "bindSlot $slotId: no tiles root (activity not installed)")
            return
        }
        // Rebinding the same core is a no-op; its hooks are already in place.
        if (slot.core === core) return
        // The previous core loses the surface before the new core is recorded.
        slot.core?.detachSurface()
        slot.core = core
        // Only ever hand out a created, valid surface.
        core.surfaceSource = {
            val s = slot.sv.holder.surface
            if (slot.ready && s != null && s.isValid) s else null
        }
        // If the surface is not ready, surfaceCreated attaches it later.
        if (slot.ready && slot.sv.holder?.surface?.isValid == true) {
            core.attachSurface(slot.sv.holder.surface)
        }
        // The slot frame follows the source's W:H.
        fun applySize() {
            // Unknown (0×0) sizes leave the frame unchanged.
            if (core.videoW > 0 && core.videoH > 0) {
                // For example, a core reporting 720×576 gives the slot frame a 1.25 ratio.
                slot.frame.setAspectRatio(core.videoW.toFloat() / core.videoH)
            }
        }
        applySize()
        // The size hook replaces any hook the core had, such as one set by bindCore.
        core.onSizeForView = { _, _ -> applySize() }
        Log.i(TAG, "bindSlot $slotId")
    }

    /** Positions slot [slotId], creating it if needed; an empty rect hides
     *  the slot. [z] > 0 raises it as a media overlay. */
    fun setSlotRect(slotId: Int, l: Int, t: Int, w: Int, h: Int, z: Int = 0) {
        // Creates the slot if needed, so positioning may come before binding.
        val slot = ensureSlot(slotId) ?: return
        (slot.box.layoutParams as FrameLayout.LayoutParams).apply {
            leftMargin = l; topMargin = t; width = w; height = h
        }
        slot.box.layoutParams = slot.box.layoutParams // invalidate
        // A zero or negative width or height hides the slot but keeps its surface binding.
        val visible = w > 0 && h > 0
        slot.box.visibility = if (visible) View.VISIBLE else View.GONE
        applyZ(slotId, slot, z, visible)
    }

    // ── z ordering ─────────────────────────────────────────────────────

    /** Applies [z] to the slot: a change toggles the media-overlay flag
     *  (and restores the base order on demotion); a visible raised slot is
     *  brought to front and starts the PiP probe. */
    private fun applyZ(slotId: Int, slot: Slot, z: Int, visible: Boolean) {
        // Only a change of z touches the overlay flag, so repeated calls with the same z are
        // cheap.
        if (z != slot.z) {
            slot.z = z
            // Surfaces marked as media overlays sit above other non-overlay surfaces in the
            // window.
            slot.sv.setZOrderMediaOverlay(z > 0)
            Log.i(TAG, "slot $slotId z=$z (mediaOverlay=${z > 0})")
            // On demotion the base order is rebuilt so the demoted slot falls back among the base
            // tiles.
            if (z == 0) restoreBaseOrder()
        }
        if (z > 0 && visible) {
            // This runs on every call with a raised visible slot, so the overlay stays frontmost
            // and a probe is tried each time.
            slot.box.bringToFront()
            maybeStartPipProbe(slotId)
        }
    }

    /** Base slots bottom-up by slot id, then raised slots on top. */
    private fun restoreBaseOrder() {
        // Bringing base slots to the front in ascending id order leaves the lowest id at the
        // bottom. For example, ids 2, 0, 1 end up stacked 0, 1, 2.
        for (id in slots.keys.sorted()) {
            val s = slots[id] ?: continue
            if (s.z == 0) s.box.bringToFront()
        }
        // Raised slots then go above all base slots.
        for (s in slots.values) {
            if (s.z > 0) s.box.bringToFront()
        }
    }

    /**
     * The first visible, bound base slot other than the overlay serves as the reference main
     * video.
     */
    private fun mainSlotFor(overlaySlot: Int): Slot? =
        slots.entries.firstOrNull {
            it.key != overlaySlot && it.value.z == 0
                && it.value.box.visibility == View.VISIBLE && it.value.core != null
        }?.value

    /**
     * A missing slot or an unbound slot counts as 0 frames.
     */
    private fun frames(s: Slot?): Int = s?.core?.renderedVideoFrames() ?: 0

    /** Samples the rendered frame counts of the main and overlay slots and
     *  decides after 3s; runs until a verdict, at most 5 attempts. */
    private fun maybeStartPipProbe(overlaySlot: Int) {
        // Stops once a verdict exists, while a probe is pending, or after 5 evaluated attempts.
        if (pipVerdict != null || pipProbeRunning || pipProbeAttempts >= PipOverlapProbe.MAX_ATTEMPTS) return
        // A tile layer that is not attached has no handler, so no probe is started.
        val handler = tilesRoot?.handler ?: return
        pipProbeRunning = true
        // Baselines are taken now. finishPipProbe compares them with the counts 3 seconds later.
        val main = mainSlotFor(overlaySlot)
        val overlay = slots[overlaySlot]
        val startMain = frames(main)
        val startOv = frames(overlay)
        // Whether the overlay was ready at the start feeds the video check in overlayHasVideo.
        val readyAtStart = overlay != null && overlay.core?.isReady == true
        handler.postDelayed({
            finishPipProbe(overlaySlot, startMain, startOv, readyAtStart)
        }, PipOverlapProbe.WINDOW_MS)
    }

    private fun finishPipProbe(
        overlaySlot: Int, startMain: Int, startOv: Int, readyAtStart: Boolean,
    ) {
        // Cleared first so the retries below can start a new probe.
        pipProbeRunning = false
        val overlay = slots[overlaySlot]
        // The overlay was removed or demoted during the wait. The probe moves to any raised
        // visible slot, without counting an attempt.
        if (overlay == null || overlay.z == 0) {
            // Superseded: retry against whatever is raised now.
            slots.entries.firstOrNull { it.value.z > 0 && it.value.box.visibility == View.VISIBLE }
                ?.let { maybeStartPipProbe(it.key) }
            return
        }
        // Only evaluated probes count toward the limit of 5.
        pipProbeAttempts++
        val main = mainSlotFor(overlaySlot)
        val deltaMain = PipOverlapProbe.delta(startMain, frames(main))
        val deltaOv = PipOverlapProbe.delta(startOv, frames(overlay))
        val core = overlay.core
        // The overlay counts as bound when a core is bound to its slot.
        val overlayBound = core != null
        val overlayHasVideo = core != null && PipOverlapProbe.overlayHasVideo(
            readyAtStart, core.isReady, core.bufferedMs(), core.hasSelectedVideo())
        // The overlay's surface must still be created and valid for frame progress to mean
        // anything.
        val surfaceValid = overlay.ready && overlay.sv.holder?.surface?.isValid == true
        val verdict = PipOverlapProbe.decide(
            mainFrames = deltaMain, overlayFrames = deltaOv,
            overlayBound = overlayBound, overlayHasVideo = overlayHasVideo,
            overlaySurfaceValid = surfaceValid)
        Log.i(TAG, "pip probe slot $overlaySlot: main +$deltaMain overlay +$deltaOv → $verdict (attempt $pipProbeAttempts)")
        // SUPPORTED and UNSUPPORTED are final: stored and reported once. INCONCLUSIVE retries
        // until the attempt limit, after which the verdict stays null and no callback fires.
        when (verdict) {
            PipOverlapProbe.Verdict.SUPPORTED,
            PipOverlapProbe.Verdict.UNSUPPORTED -> {
                pipVerdict = verdict
                val supported = verdict == PipOverlapProbe.Verdict.SUPPORTED
                if (!supported) Log.w(TAG, "[multi-view] pip overlap unsupported — inset fallback")
                onPipVerdict?.invoke(supported)
            }
            PipOverlapProbe.Verdict.INCONCLUSIVE -> maybeStartPipProbe(overlaySlot)
        }
    }

    /** Shows or hides the tile layer and re-evaluates the fullscreen root. */
    fun setTilesVisible(visible: Boolean) {
        Log.i(TAG, "setTilesVisible $visible")
        // Showing the tiles always hides the underlay root through the rule. Hiding them lets the
        // root return if it is wanted and not parked.
        tilesOwnScreen = visible
        tilesRoot?.visibility = if (visible) View.VISIBLE else View.GONE
        // When entering Multi-View only visibility is recomputed; the underlay surface is left as
        // it is.
        if (visible) {
            applyRootVisibility()
        } else if (!parked && applyRootVisibility()) {
            // Leaving Multi-View: re-attach the fullscreen surface if needed.
            reattachIfNeeded("tiles hidden")
        }
    }

    /** True if [core] is bound to a tile slot. */
    fun isTileCore(core: TivraMedia3LiveCore): Boolean =
        slots.values.any { it.core === core }

}
