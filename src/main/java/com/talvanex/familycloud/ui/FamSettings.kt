/*
 * Shows the family app's settings as a set of string-keyed pages and previews style edits while
 * the user works. FamSettings turns the page key into a title, a parent page for back navigation,
 * and a layout: one pane on narrow screens, or a category list beside the page on wide ones.
 * SettingsStage holds the page key and passes FamSettings callbacks that write to a shared draft
 * style. The input helpers report bad text through onInvalid, which blocks Save, and
 * AppearanceSample draws a fixed scene under a glass bar for the appearance pages.
 */
package com.talvanex.familycloud.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.talvanex.familycloud.core.Me

import kotlinx.serialization.json.JsonElement

/**
 * The page key drives everything shown here. Save and Close come from the caller, and hasChanges
 * only switches on the bottom bar and its "unsaved" message.
 */
@Composable fun FamSettings(vm:AppViewModel,me:Me,style:FamStyle,change:(FamStyle)->Unit,save:()->Unit,cancel:()->Unit,notice:(String)->Unit,page:String,openPage:(String)->Unit,viewPhoto:(JsonElement)->Unit,onPhotoCollection:(List<JsonElement>)->Unit,hasChanges:Boolean=false){
    val context=LocalContext.current
    val canViewPhotos=allowed(Destination.PHOTOS,me.isAdmin,me.access)
    val hiddenUnlocked=vm.hiddenPhotosUnlocked.collectAsState()
    // Runs as an effect whenever the permission or the page changes, so someone without photo
    // access who lands on either privacy page is sent back to the overview.
    LaunchedEffect(canViewPhotos,page){if(!canViewPhotos&&page in listOf("privacy","privacy_hidden"))openPage("overview")}
    // Every page other than the two named ones, including pages outside appearance, maps to
    // "colors".
    val tab=when(page){"appearance_surfaces"->"surfaces";"appearance_text_shape"->"text_shape";else->"colors"}
    // Holds the keys of fields whose text is invalid, and page content adds and removes them
    // through this state. It uses remember, not rememberSaveable, so it starts empty again after
    // the activity is recreated.
    val invalidState=remember{mutableStateOf(setOf<String>())}
    var invalid by invalidState
    val homePreviewState=rememberSaveable{mutableStateOf(false)}
    var homePreview by homePreviewState
    // The !homePreview condition means at most one of the two handlers is enabled. The mapping
    // sends each subpage to its parent, for example "appearance_surfaces" to "appearance", and
    // anything unlisted, including "appearance" itself, to "overview".
    BackHandler(enabled=page!="overview"&&!homePreview){
        openPage(when(page){"appearance_colors","appearance_surfaces","appearance_text_shape"->"appearance";"home_layout"->"layout";"privacy_hidden"->"privacy";"account_password"->"account";else->"overview"})
    }
    BackHandler(enabled=homePreview){homePreview=false}
    // The home preview takes over the whole screen. Close calls save before cancel because cancel
    // clears the draft, and calling it first would leave nothing to save.
    if(homePreview){
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().background(P.canvas)){
            Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically){
                TextButton(onClick={homePreview=false}){Text(fc("done"))}
                Spacer(Modifier.weight(1f))
                TextButton(onClick={save();cancel()}){Text(fc("settings_close"))}
            }
            FamHome(vm,me,0,{},{_,_->},true)
        }
    } else {
        BoxWithConstraints(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding().background(P.canvas)){
            // At 840 dp or more, the category list and the current page sit side by side.
            val wide=maxWidth>=840.dp
            // Pages not listed use their own key as the text key, so "layout" shows fc("layout").
            val titleKey=when(page){
                "overview"->"settings"
                "appearance_colors"->"colors"
                "appearance_surfaces"->"settings_glass_title"
                "appearance_text_shape"->"text_shape"
                "privacy"->"settings_privacy"
                "privacy_hidden"->"photos_hidden"
                "home_layout"->"home_customize"
                "account_password"->"account_password_change"
                else->page
            }
            // Each page's saveable state is kept under its page key, and the category list has its
            // own key, so returning to a page restores what it held.
            val holder=rememberSaveableStateHolder()
            Column(Modifier.fillMaxSize()){
                Row(Modifier.fillMaxWidth().padding(horizontal=12.dp,vertical=8.dp),verticalAlignment=Alignment.CenterVertically){
                    // Uses the same parent mapping as the first BackHandler, so the two must be
                    // changed together.
                    IconButton({if(page=="overview")cancel() else openPage(when(page){"appearance_colors","appearance_surfaces","appearance_text_shape"->"appearance";"home_layout"->"layout";"privacy_hidden"->"privacy";"account_password"->"account";else->"overview"})},Modifier.testTag("settings:back")){BackIcon(page)}
                    Column(Modifier.weight(1f).padding(horizontal=8.dp)){
                        if(page!="overview")Text(fc("settings"),color=P.muted,style=FcType.meta)
                        Text(fc(titleKey),Modifier.testTag("settings:title"),style=FcType.title)
                    }
                    // The lock button appears only on the hidden-photos page, and only while the
                    // hidden photos are unlocked.
                    if(page=="privacy_hidden"&&hiddenUnlocked.value)OutlinedButton(vm::lockHiddenPhotos,Modifier.testTag("photos:lock-hidden")){Text(fc("photos_locked"))}
                }
                Row(Modifier.weight(1f),verticalAlignment=Alignment.Top){
                    // On a narrow screen the overview shows only the list, full size, and every
                    // other page shows only its content.
                    if(wide||page=="overview") holder.SaveableStateProvider("settings_categories"){SettingsCategoryList(me,page,openPage,if(wide)Modifier.width(340.dp) else Modifier.fillMaxSize())}
                    if(wide||page!="overview"){
                        Column(Modifier.weight(1f)){
                            // The prefix check matches the three appearance subpages but not
                            // "appearance" itself.
                            if(page.startsWith("appearance_"))AppearanceSample()
                            Box(Modifier.weight(1f),contentAlignment=Alignment.TopStart){
                                holder.SaveableStateProvider(page){
                                    // FamSettingsPageContent's result is invoked right away with
                                    // the trailing ().
                                    FamSettingsPageContent(page,openPage,vm,me,style,change,save,homePreviewState,notice,context,canViewPhotos,viewPhoto,onPhotoCollection,hiddenUnlocked,tab,invalidState)()
                                }
                            }
                        }
                    }
                }
                // These pages always show the bottom bar, even when nothing has changed yet.
                val tokenBar=page in listOf("appearance_colors","appearance_surfaces","appearance_text_shape","layout","home_layout","files_photos","behavior")
                if(hasChanges||tokenBar){
                    Row(Modifier.fillMaxWidth().background(P.panel).padding(16.dp),horizontalArrangement=Arrangement.spacedBy(12.dp),verticalAlignment=Alignment.CenterVertically){
                        // The message shown depends on state in this order: any invalid field
                        // first, then unsaved changes, then the plain preview notice.
                        Text(fc(if(invalid.isNotEmpty())"hex" else if(hasChanges)"settings_unsaved" else "preview"),Modifier.weight(1f),color=P.muted,style=FcType.meta)
                        OutlinedButton(cancel){Text(fc("settings_close"))}
                        // Saving on home_layout also closes settings.
                        Button({save();if(page=="home_layout")cancel()},enabled=invalid.isEmpty()){Text(fc("settings_save"))}
                    }
                }
            }
        }
    }
}

/**
 * Settings in the signed-in frame. Edits go to [draft], which FamApp's theme draws at once, so the
 * whole app previews them; Save keeps the draft, Close drops it and goes [back].
 */
@Composable fun SettingsStage(vm:AppViewModel,me:Me,draft:MutableState<FamStyle?>,back:()->Unit,viewPhoto:(JsonElement)->Unit,notice:(String)->Unit){
    var page by rememberSaveable{mutableStateOf("overview")}
    val save=LocalSaveFamStyle.current
    // With no draft, the screen uses the saved style.
    val style=draft.value?:LocalFamStyle.current
    // Leaving settings by any way drops an unsaved draft, so the app returns to the saved style.
    DisposableEffect(Unit){onDispose{draft.value=null}}
    // Each change replaces the draft, and a non-null draft counts as unsaved changes. Save stores
    // the draft, if there is one, and clears it. Close clears it and goes back. A photo collection
    // is stored under the signed-in member's id.
    FamSettings(vm,me,style,{draft.value=it},{draft.value?.let(save);draft.value=null},{draft.value=null;back()},notice,page,{page=it},viewPhoto,{vm.lastPhotoCollection[me.id]=it},draft.value!=null)
}

/**
 * A chip is selected when its option equals value, so repeated options produce several selected
 * chips.
 */
@Composable fun Choices(value:String,options:List<String>,labels:Map<String,String> = emptyMap(),change:(String)->Unit)=FlowRow(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalArrangement=Arrangement.spacedBy(4.dp)){options.forEach{FilterChip(value==it,{change(it)},label={ChoiceLabel(labels,it)})}}
// A choice shows its label key's text, or the option's own key when it has no label.
@Composable private fun ChoiceLabel(labels:Map<String,String>,option:String)=Text(fc(labels[option]?:option))
// The overview closes settings; every other page steps back to its parent.
@Composable private fun BackIcon(page:String)=Icon(if(page=="overview")FcIcons.close else FcIcons.back,fc(if(page=="overview")"settings_close" else "back"))
/**
 * The text is reset whenever value changes from outside. Input is cut to 7 characters, "#" plus
 * six hex digits. Blank text counts as valid and is passed on as an empty string. Invalid text
 * such as "#12ab3" only raises onInvalid(true), so the style keeps its last valid color.
 */
@Composable internal fun ColorEntry(key:String,value:String,onChange:(String)->Unit,onInvalid:(Boolean)->Unit){
    var text by remember(value){mutableStateOf(value)}
    Column(verticalArrangement=Arrangement.spacedBy(6.dp),horizontalAlignment=Alignment.Start){
        val invalidHex=text.isNotBlank()&&!Regex("#[0-9a-fA-F]{6}").matches(text)
        OutlinedTextField(text,{val cut=it.take(7);text=cut;val valid=cut.isBlank()||Regex("#[0-9a-fA-F]{6}").matches(cut);onInvalid(!valid);if(valid)onChange(cut)},modifier=Modifier.fillMaxWidth(),label={Text(fc(key))},placeholder={Text(fc("hex"))},isError=invalidHex,singleLine=true)
        Text(fc("hex"),color=P.muted,style=FcType.meta)
    }
}
/**
 * The text is keyed on the integer part of value. The slider truncates with toInt, so 3.7 becomes
 * 3f, while typed text such as "12.5" is passed on as is. Text that is not a number, is infinite
 * or NaN, or falls outside range raises onInvalid(true) and changes nothing.
 */
@Composable internal fun RangeSetting(key:String,value:Float,range:ClosedFloatingPointRange<Float>,onChange:(Float)->Unit,onInvalid:(Boolean)->Unit){
    var text by remember(value.toInt()){mutableStateOf(value.toInt().toString())}
    Text(fc(key),style=FcType.item)
    Row(horizontalArrangement=Arrangement.spacedBy(16.dp),verticalAlignment=Alignment.CenterVertically){
        // coerceIn keeps the slider inside range even when value lies outside it, and moving the
        // slider clears any invalid flag the text left behind.
        Slider(value.coerceIn(range),{onInvalid(false);onChange(it.toInt().toFloat())},Modifier.weight(1f),valueRange=range)
        OutlinedTextField(text,{text=it
            val valid=it.toFloatOrNull()?.takeIf{number->number.isFinite()&&number in range}
            onInvalid(valid==null)
            if(valid!=null)onChange(valid)
        },modifier=Modifier.width(78.dp),isError=text.toFloatOrNull()?.takeIf{it.isFinite()&&it in range}==null,singleLine=true)
    }
}

/**
 * The scene's colors are fixed, so only the bar and its labels follow the current style. The inner
 * Box is recorded into frame, and the bottom bar passes that same frame to lensBackdrop.
 */
@Composable
fun AppearanceSample(){
    val frame=rememberAppContentLayer()
    // Converted to pixels with the current density, so at density 2, 22 dp becomes 44 px.
    val refractionHeight=with(LocalDensity.current){22.dp.toPx()}
    Box(Modifier.fillMaxWidth().padding(horizontal=20.dp,vertical=8.dp).height(144.dp).clip(RoundedCornerShape(24.dp)).background(P.panel2)){
        Box(Modifier.fillMaxSize().recordAppContent(frame).background(Brush.linearGradient(listOf(Color(0xFF514F9E),Color(0xFFE8A28F),Color(0xFF39A8BE))))){
            Canvas(Modifier.fillMaxSize()){val w=size.width;val h=size.height
                drawCircle(Color(0xFFFFE3AA),h*.23f,Offset(w*.77f,h*.2f))
                drawPath(Path().apply{moveTo(0f,h*.82f);lineTo(w*.25f,h*.1f);lineTo(w*.7f,h*.95f);lineTo(w,h*.28f);lineTo(w,h);lineTo(0f,h);close()},Color(0xFF34446A))
                // The eleven lines are 15 px apart, in pixels rather than dp. Each runs from h*.55
                // on the left up to h*.25 on the right.
                repeat(11){drawLine(Color(0xFF7BDFDF),Offset(0f,h*.55f+it*15f),Offset(w,h*.25f+it*15f),2f)}
            }
            Text(fc("preview"),Modifier.padding(18.dp),color=Color.White,style=FcType.item)
        }
        Row(
            Modifier.align(Alignment.BottomCenter).padding(16.dp).fillMaxWidth().height(62.dp).clip(RoundedCornerShape(22.dp))
                .lensBackdrop(frame,refractionHeight)
                .glassChrome(RoundedCornerShape(22.dp))
                .padding(horizontal=12.dp),
            horizontalArrangement=Arrangement.SpaceAround,verticalAlignment=Alignment.CenterVertically
        ){listOf("home","photos","movies","music").forEach{Text(fc(it),color=P.text,style=FcType.meta)}}
    }
}
