package com.talvanex.familycloud.ui

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize

/**
 * Glass backdrop for nav chrome: the shared app content layer is re-recorded
 * around each element (with a bleed margin) and drawn through an AGSL lens
 * shader. Each fragment uses a rounded-rect SDF; near the rim the sample point
 * is bent along the surface normal, optionally shaped by a notch and a
 * travelling wave, then chromatic-split via two extra texture evals. A colour
 * finish (saturation, scale, optional blur) is chained in front of the shader.
 */

private const val LENS_AGSL = """
uniform shader content;
uniform float2 size;    // the bar itself
uniform float pad;      // bleed captured AROUND the bar in the backdrop
uniform float radius;
uniform float k;        // max deflection in px, scaled by refraction setting
uniform float3 mouth;  // centre, half-width, depth; zero depth for ordinary slabs
uniform float ripple;
uniform float wavePhase;
uniform float borderWave;
uniform float fringe;   // chromatic split, 0..3

float lensCurve(float u) {
    float c = clamp(u, 0.0, 1.0);
    return min(1.0, (c / sqrt(max(1.0 - c * c, 0.0225))) / 2.2);
}

// Signed-distance direction and edge distance for a rounded rect, exactly the
// capsule-map logic. Coordinates arrive in PADDED backdrop space; the SDF
// works in bar space (with a bar-sized backdrop, rim samples fell off the
// capture and clamped into an edge-smear ring with a hard inner boundary.
// The bleed gives the rim real pixels to bend.)
float edgeWave(float x,float phase) {
    float t=clamp(x/max(size.x,1.0),0.0,1.0);
    float u=clamp(abs(x-mouth.x)/max(mouth.y,1.0),0.0,1.0);
    return borderWave*0.5*(1.0+sin(t*7.53982237-phase))*sin(t*3.14159265)*u*u*(3.0-2.0*u);
}
float mouthY(float dx) {
    float u=clamp((abs(dx)/max(mouth.y,1.0)-0.5)*2.0,0.0,1.0);
    float base=mouth.z*(1.0-u*u*(3.0-2.0*u));
    return abs(ripple)<0.001?base:base+ripple*sin(u*3.14159265)*sin(u*6.2831853-wavePhase);
}
half4 main(float2 p) {
    float2 pb = p - float2(pad);
    float2 half_ = size * 0.5;
    float2 c = pb - half_;
    float2 q = abs(c) - (half_ - float2(radius));
    float ed;
    float2 d;
    if (q.x > 0.0 && q.y > 0.0) {
        float l = max(length(q), 1e-6);
        ed = radius - l;
        d = sign(c) * (q / l);
    } else if (q.x > q.y) {
        ed = half_.x - abs(c.x);
        d = float2(sign(c.x), 0.0);
    } else {
        ed = half_.y - abs(c.y);
        d = float2(0.0, sign(c.y));
    }
    if (abs(borderWave)>0.001) {
        float top=edgeWave(pb.x,wavePhase);
        float slope=(edgeWave(pb.x+0.25,wavePhase)-edgeWave(pb.x-0.25,wavePhase))/0.5;
        float dist=(pb.y-top)/sqrt(1.0+slope*slope);
        if(dist<ed){ed=dist;d=normalize(float2(slope,-1.0));}
        float bottom=edgeWave(pb.x,wavePhase+1.8)*0.65;
        float bs=(edgeWave(pb.x+0.25,wavePhase+1.8)-edgeWave(pb.x-0.25,wavePhase+1.8))*1.3;
        float bd=(size.y-bottom-pb.y)/sqrt(1.0+bs*bs);
        if(bd<ed){ed=bd;d=normalize(float2(bs,1.0));}
    }
    if (mouth.z > 0.0 && abs(pb.x-mouth.x) < mouth.y) {
        float dx = pb.x-mouth.x;
        float u = clamp((abs(dx)/max(mouth.y,1.0)-0.5)*2.0,0.0,1.0);
        float boundary = mouthY(dx)+edgeWave(pb.x,wavePhase);
        float slope = abs(ripple)<0.001?mouth.z*(-6.0*u+6.0*u*u)*sign(dx)*2.0/max(mouth.y,1.0):(mouthY(dx+0.25)-mouthY(dx-0.25)+edgeWave(pb.x+0.25,wavePhase)-edgeWave(pb.x-0.25,wavePhase))/0.5;
        float mouthDistance = (pb.y-boundary)/sqrt(1.0+slope*slope);
        if (mouthDistance < ed) { ed=mouthDistance; d=normalize(float2(slope,-1.0)); }
    }
    float f = lensCurve(1.0 - ed / half_.y);
    float2 off = d * f * k;
    // The travelling surface wave also bends interior samples, not only the silhouette.
    float wet=sin(clamp(pb.x/max(size.x,1.0),0.0,1.0)*3.14159265);
    float2 flow=float2(sin(pb.x/max(size.x,1.0)*12.56637-wavePhase+pb.y/max(size.y,1.0)*2.0),cos(pb.x/max(size.x,1.0)*9.42478-wavePhase*1.15));
    off += flow * borderWave * wet * 0.65 * (k/max(size.y*0.435,1.0));
    // Clamp stays as the last resort (a bar at the very screen edge), but
    // with the bleed it is almost never the sample that wins.
    float2 lo = float2(0.5);
    float2 hi = size + 2.0 * pad - 0.5;
    half r = content.eval(clamp(p + off * (1.0 - 0.05 * fringe), lo, hi)).r;
    half4 g = content.eval(clamp(p + off, lo, hi));
    half b = content.eval(clamp(p + off * (1.0 + 0.05 * fringe), lo, hi)).b;
    return half4(r, g.g, b, g.a);
}
"""

private fun finishEffect(blurPx: Float): RenderEffect {
    // postConcat applies the 1.06 RGB scale after saturation 2.1. Alpha passes through unchanged.
    val finish = ColorMatrix().apply { setSaturation(2.1f) }
        .apply { postConcat(ColorMatrix().apply { setScale(1.06f, 1.06f, 1.06f, 1f) }) }
    val filter = RenderEffect.createColorFilterEffect(ColorMatrixColorFilter(finish))
    // Radii at or below 0.05px are treated as no blur, and only the colour filter is returned.
    return if (blurPx > 0.05f) {
        RenderEffect.createChainEffect(
            filter,
            RenderEffect.createBlurEffect(blurPx, blurPx, Shader.TileMode.CLAMP),
        )
    } else {
        filter
    }
}

/**
 * Wrap a nav-chrome element so its backdrop is a refracted, re-saturated view
 * of the shared [appContent] layer. [radiusPx] is the element's corner radius
 * in px. Has no effect below API 33.
 */
internal fun Modifier.lensBackdrop(
    appContent: AppContentFrame,
    radiusPx: Float,
    notch: LensNotch? = null,
): Modifier {
    // Runtime shaders and shader render effects need API 33. Below that the element draws exactly
    // as without this modifier.
    if (Build.VERSION.SDK_INT < 33) return this
    return composed {
        // Where this element sits on screen, to map the content layer into our local frame.
        val origin = remember { mutableStateOf(Offset.Zero) }
        // Scratch layer holding the padded backdrop capture.
        val padded = rememberGraphicsLayer()
        val lens = remember { RuntimeShader(LENS_AGSL) }
        // This is read during composition, so a blur change recomposes and rebuilds the finish.
        // The other settings are read while drawing.
        val blurPx = GlassLab.blurPx.floatValue
        val density = LocalDensity.current.density
        // Blur is set in dp and converted to px here.
        val finish = remember(blurPx, density) { finishEffect(blurPx * density) }
        val effectCache = remember(lens) { LensEffectCache() }
        Modifier
            .onGloballyPositioned { origin.value = it.positionOnScreen() }
            .drawWithContent {
                // An element of 1px or less in either dimension, or the disabled switch, skips the
                // capture and draws only its own content.
                if (!GlassLab.enabled.value || size.width <= 1f || size.height <= 1f) {
                    drawContent(); return@drawWithContent
                }
                // The bleed equals the element height, so a 300x60 bar records a 420x180 capture.
                // This gives rim samples real pixels to bend into instead of clamping at the
                // capture edge.
                val pad = size.height  // bleed captured around the element
                lens.setFloatUniform("size", size.width, size.height)
                lens.setFloatUniform("pad", pad)
                lens.setFloatUniform("radius", radiusPx)
                lens.setFloatUniform("ripple", notch?.ripple ?: 0f)
                lens.setFloatUniform("wavePhase", notch?.wavePhase ?: 0f)
                lens.setFloatUniform("borderWave", notch?.borderWave ?: 0f)
                // Zero depth fails the shader's depth > 0 test, so the notch branch is off without
                // a notch.
                lens.setFloatUniform("mouth", notch?.center ?: 0f, notch?.half ?: 1f, notch?.depth ?: 0f)
                val refractionScale = GlassLab.refraction.floatValue / 48f
                // Peak rim deflection scales with height. At a refraction setting of 48, a 60px
                // bar bends samples by up to 26.1px. The shader divides its flow term by height
                // times 0.435, so the interior wave scales with the refraction setting alone.
                val deflectionPx = size.height * 0.435f * refractionScale
                lens.setFloatUniform("k", deflectionPx)
                lens.setFloatUniform("fringe", GlassLab.fringe.floatValue)

                // Record the full-screen content translated so that our local
                // space maps onto the content's own space — the capture `p`
                // is local via the offset alone.
                padded.record(IntSize((size.width + 2 * pad).toInt(), (size.height + 2 * pad).toInt())) {
                    // Shifts content coordinates into padded capture space. For example, an
                    // element at (100, 500) over content at (0, 0) with pad 60 translates by (-40,
                    // -440).
                    val tx = pad - origin.value.x + appContent.origin.value.x
                    val ty = pad - origin.value.y + appContent.origin.value.y
                    drawContext.transform.translate(tx, ty)
                    // The finally block undoes the translate even if drawing the layer throws, so
                    // the record scope's transform is left as it was found.
                    try { drawLayer(appContent.layer) }
                    finally { drawContext.transform.translate(-tx, -ty) }
                }

                // Rebuild the chained effect only when an input changes.
                val uniforms = listOf(
                    size.width,
                    size.height,
                    pad,
                    radiusPx,
                    deflectionPx,
                    GlassLab.fringe.floatValue,
                    notch?.center ?: 0f,
                    notch?.half ?: 1f,
                    notch?.depth ?: 0f,
                    notch?.ripple ?: 0f,
                    notch?.wavePhase ?: 0f,
                    notch?.borderWave ?: 0f,
                )
                // The list holds every value passed to the shader above, since refraction is
                // folded into deflectionPx. The finish is compared by identity because it is a new
                // object only when blur or density changes.
                if (effectCache.values != uniforms || effectCache.finish !== finish) {
                    effectCache.values = uniforms
                    effectCache.finish = finish
                    val shaderEffect = RenderEffect.createRuntimeShaderEffect(lens, "content")
                    // In a chain the second effect is the input to the first. The lens refracts
                    // the capture first, then saturation, scale and blur apply to the refracted
                    // image.
                    effectCache.effect = RenderEffect.createChainEffect(finish, shaderEffect).asComposeRenderEffect()
                }
                padded.renderEffect = effectCache.effect
                // The capture is drawn shifted up and left by the bleed, so its centre lines up
                // with the element and the bleed spills outside the element's bounds.
                drawContext.transform.translate(-pad, -pad)
                try { drawLayer(padded) }
                finally { drawContext.transform.translate(pad, pad) }

                drawContent() // the element's own content on top
            }
    }
}

/** The shared content layer together with its screen origin. */
@Composable
fun rememberAppContentLayer(): AppContentFrame {
    val layer = rememberGraphicsLayer()
    // Keyed on the layer so the frame stays the same object across recompositions. The origin
    // stays at zero until the first layout pass.
    return remember(layer) { AppContentFrame(layer, mutableStateOf(Offset.Zero)) }
}

/** Record this element's content into [frame]'s layer, track its screen origin and draw the layer. */
fun Modifier.recordAppContent(frame: AppContentFrame): Modifier =
    onGloballyPositioned { frame.origin.value = it.positionOnScreen() }
        .drawWithContent { frame.layer.record { this@drawWithContent.drawContent() }; drawLayer(frame.layer) }
