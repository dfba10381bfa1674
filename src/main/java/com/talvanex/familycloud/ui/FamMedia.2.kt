package com.talvanex.familycloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.serialization.json.JsonElement

// Hero banner: backdrop image, gradient, eyebrow, title, facts and overview.
@Composable fun MediaHero(vm: AppViewModel, item: JsonElement, eyebrow: String, onClick: () -> Unit) {
    // Clipping comes before background and clickable, so the fill, image and press ripple all keep
    // the rounded corners.
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 22.dp).height(360.dp)
            .clip(RoundedCornerShape(30.dp)).background(P.panel2).clickable(onClick = onClick)
    ) {
        // Prefer the backdrop; fall back to the poster when it is blank
        val art = str(item, "backdrop").ifBlank { str(item, "poster") }
        // Only art paths under "/api/" are loaded, through mediaUrl with the service. Any other
        // value, including blank, draws no image and leaves the panel2 background showing.
        if (art.startsWith("/api/")) AsyncImage(mediaUrl(vm.service, art), null,
            Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // Box children stack in order, so this gradient lies over the image and darkens the bottom
        // for the white text.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
            listOf(Color.Transparent, Color(0xFF07101C).copy(alpha = 0.96f)))))
        // Anchored bottom-start, over the darkest end of the gradient.
        Column(Modifier.align(Alignment.BottomStart).padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(eyebrow.uppercase(), color = Color.White.copy(alpha = 0.75f), style = FcType.label)
            Text(str(item, "title"), color = Color.White, fontSize = 32.sp,
                fontFamily = PlexSans, fontWeight = FontWeight.Medium, maxLines = 2)
            MediaFacts(item, true)
            Text(str(item, "overview"), color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp, maxLines = 3,
                overflow = TextOverflow.Ellipsis)
        }
    }
}
