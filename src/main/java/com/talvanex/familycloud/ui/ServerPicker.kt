/*
 * Draws one scrolling form that collects the server address and hands it to the view model. The
 * typed text is the only state, and validity is worked out again from it on every recomposition.
 * That one flag drives the field's error outline, the hint line under it and whether Connect can
 * be pressed, so the three always agree. The view model gets the trimmed address, and only on
 * Connect.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvanex.familycloud.data.TransferWorker.Companion.DEFAULT_SERVER
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * First screen while no server address is saved: where the family's server lives. The field
 * starts at the default address; Connect saves it and runs the start-up check against it.
 */
@Composable fun ServerPicker(vm: AppViewModel) {
    // rememberSaveable keeps a half-typed address through rotation or process recreation instead
    // of resetting it to the default.
    var address by rememberSaveable { mutableStateOf(DEFAULT_SERVER) }
    // Only an http or https address with a host can be saved; "cloud.home" alone can't.
    val valid = address.trim().toHttpUrlOrNull() != null
    // The gradient is applied before the inset paddings, so it fills behind the status and
    // navigation bars. imePadding with verticalScroll lets the field and button be scrolled into
    // view above the keyboard.
    Column(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(P.accentOn.copy(alpha = 0.12f), P.canvas)))
            .statusBarsPadding().navigationBarsPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(30.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Spacer(Modifier.height(48.dp))
        Mark(68)
        Text(fc("server_picker_title"), color = P.text, fontFamily = PlexSans,
            fontSize = 42.sp, lineHeight = 47.sp, fontWeight = FontWeight.Medium)
        Text(fc("server_picker_sub"), color = P.textSecondary, style = FcType.body)
        // The Uri keyboard type offers slash and dot keys. isError uses the same valid flag as the
        // hint and the button.
        OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth().testTag("server:address"),
            label = { Text(fc("server_address")) }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            isError = !valid, shape = RoundedCornerShape(18.dp))
        if (!valid) Text(fc("server_address_invalid"), color = P.danger, style = FcType.body)
        // The trimmed text sent here is the same text that was validated, so surrounding spaces
        // can't pass the check yet end up saved.
        Button({ vm.chooseServer(address.trim()) }, Modifier.fillMaxWidth().height(56.dp),
            enabled = valid, shape = RoundedCornerShape(18.dp)) {
            Text(fc("server_connect"))
        }
    }
}
