/*
 * Compose screens for a TV app covering a parental PIN lock, a PIN unlock dialog, a theme picker
 * and a search over channels and EPG programmes. All of them use two shared pieces: a
 * focus-highlighting action button and a masked, digits-only PIN field. The PIN field holds no
 * text of its own, so each screen keeps its own PIN strings and hands them to LfxParent's check
 * and savePin. After a successful change, the screen clears its fields and calls the caller's
 * onChanged or onSuccess callback. The search dialog filters the given channels and programme map
 * into a result list that is recomputed only when the query or data change.
 */
package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text

private val Background = Color(0xFF091725)

private val TextWhite = Color(0xFFF4F8FE)

/**
 * Internal, so visible across the module, unlike the other two private colours.
 */
internal val TextMuted = Color(0xFFA8B9CC)

/**
 * A clickable box that restyles itself when focused, with a thicker white border, an accent fill
 * at 43% alpha and bold text. onFocusChanged sits outside clickable, and hasFocus also counts a
 * focused child, so it sees the focus of the node that clickable adds.
 */
@Composable fun LfxFeatureAction(label:String,onClick:()->Unit,modifier:Modifier=Modifier){var focused by remember{mutableStateOf(false)}
Box(modifier.onFocusChanged{focused=it.hasFocus}.border(if(focused)2.dp else 1.dp,if(focused)Color.White else Color(0xFF314964),RoundedCornerShape(4.dp)).background(if(focused)LfxTheme.accent.copy(alpha=.43f)else Color(0xFF17283A),RoundedCornerShape(4.dp)).clickable(onClick=onClick).padding(horizontal=13.dp,vertical=10.dp)){Text(label,color=TextWhite,fontSize=14.sp,fontWeight=if(focused)FontWeight.Bold else FontWeight.Normal)}}

/**
 * A controlled PIN field: the caller owns pin and receives each edit through onPin, already
 * filtered. The text is masked and the keyboard is numeric.
 */
@Composable
fun LfxPinInput(pin:String,onPin:(String)->Unit,modifier:Modifier=Modifier,label:String="Enter PIN",initialFocus:Boolean=false){var focused by remember{mutableStateOf(false)}
val focusRequester=remember{FocusRequester()}
// Keyed on initialFocus, so focus is requested on first composition when it is true, and again
// whenever it flips back to true.
LaunchedEffect(initialFocus){if(initialFocus)focusRequester.requestFocus()}
// The label is drawn beneath the text field in the same box, and only while the PIN is empty, so
// it acts as a placeholder.
Box(modifier.onFocusChanged{focused=it.hasFocus}.border(if(focused)2.dp else 1.dp,if(focused)LfxTheme.accent else Color(0xFF44607D),RoundedCornerShape(4.dp)).background(Color(0xFF102335),RoundedCornerShape(4.dp)).padding(12.dp)){if(pin.isEmpty())Text(label,color=TextMuted,fontSize=16.sp)
// Non-digits are dropped and the result is cut to 8 characters before it reaches the caller, so
// typing "12a34567890" yields "12345678".
BasicTextField(pin,{next->onPin(next.filter{it.isDigit()}.take(8))},modifier=Modifier.fillMaxWidth().focusRequester(focusRequester),textStyle=TextStyle(color=TextWhite,fontSize=19.sp),cursorBrush=androidx.compose.ui.graphics.SolidColor(LfxTheme.accent),visualTransformation=PasswordVisualTransformation(),keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.NumberPassword),singleLine=true)}}

/**
 * Shows a create-PIN form or a manage form depending on parent.hasPin. Both PIN strings and the
 * message live only in this composition and reset when it leaves.
 */
@Composable
fun LfxParentalSettings(parent: LfxParent, onChanged:()->Unit){var pin by remember{mutableStateOf("")};var confirm by remember{mutableStateOf("")};var msg by remember{mutableStateOf("")}
Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(12.dp)){
Text("PARENTAL CONTROLS",color=TextWhite,fontSize=22.sp,fontWeight=FontWeight.Bold)
Text("Protect adult-labelled channels and categories with a local PIN. Provider ratings may be incomplete.",color=TextMuted,fontSize=14.sp)
Text(if(parent.enabled)"Parental lock: ON" else "Parental lock: OFF",color=LfxTheme.accent,fontSize=16.sp)
if(!parent.hasPin){Text("Create a 4–8 digit PIN",color=TextWhite); LfxPinInput(pin,{pin=it},Modifier.width(300.dp),"New PIN"); LfxPinInput(confirm,{confirm=it},Modifier.width(300.dp),"Confirm PIN")
// The match test runs first, so savePin is only called when both entries agree. Success clears
// both fields and reports through onChanged.
LfxFeatureAction("Save PIN and enable protection",{ if(pin==confirm && parent.savePin(pin)){onChanged();pin="";confirm="";msg="PIN saved; protection enabled"} else msg="PINs must match and be 4–8 digits"})
} else { Text("Enter your existing PIN to enable/disable or change it.",color=TextMuted); LfxPinInput(pin,{pin=it},Modifier.width(300.dp),"Current PIN"); LfxFeatureAction(if(parent.enabled)"Disable parental lock" else "Enable parental lock",{ if(parent.check(pin)){parent.enabled=!parent.enabled;onChanged();pin="";msg="Parental setting updated"} else msg="Incorrect PIN"})
// Needs the current PIN in the first field and the new one in the second. Because &&
// short-circuits, savePin is never reached when check fails.
LfxPinInput(confirm,{confirm=it},Modifier.width(300.dp),"New PIN (to change)"); LfxFeatureAction("Change PIN",{ if(parent.check(pin)&&parent.savePin(confirm)){onChanged();pin="";confirm="";msg="PIN updated"} else msg="Enter the current PIN and a valid new PIN"})
}
// The message stays visible until the next action replaces it.
if(msg.isNotBlank()) Text(msg,color=TextWhite,fontSize=13.sp)
Text("This test feature blocks categories identified as adult by their titles. It is not a substitute for a provider's age-rating metadata.",color=TextMuted,fontSize=12.sp)}}

/**
 * Clicking outside does not dismiss the dialog, so it ends only through a back press (onCancel),
 * Cancel, or the caller removing it after onSuccess. The error text is not cleared while typing,
 * only replaced on the next failed Unlock.
 */
@Composable
fun LfxUnlockDialog(parent: LfxParent,onSuccess:()->Unit,onCancel:()->Unit){var pin by remember{mutableStateOf("")};var error by remember{mutableStateOf("")}
// Turning off the platform default width lets the 470dp column set the dialog's size.
Dialog(onDismissRequest=onCancel,properties=DialogProperties(dismissOnClickOutside=false,usePlatformDefaultWidth=false)){
Column(Modifier.width(470.dp).background(Background,RoundedCornerShape(4.dp)).border(1.dp,LfxTheme.accent,RoundedCornerShape(4.dp)).padding(22.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){
Text("PARENTAL PIN REQUIRED",color=TextWhite,fontSize=21.sp,fontWeight=FontWeight.Bold)
LfxPinInput(pin,{pin=it},Modifier.fillMaxWidth(),initialFocus=true)
if(error.isNotEmpty())Text(error,color=Color(0xFFFFB6B6),fontSize=13.sp)
Row(horizontalArrangement=Arrangement.spacedBy(10.dp)){LfxFeatureAction("Unlock",{ if(parent.check(pin))onSuccess() else error="Incorrect PIN"},Modifier.weight(1f));LfxFeatureAction("Cancel",onCancel,Modifier.weight(1f))}}}}

@Composable
fun LfxThemeSettings(){val context=androidx.compose.ui.platform.LocalContext.current
Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(14.dp)){
Text("PREMIUM THEMES",color=TextWhite,fontSize=21.sp,fontWeight=FontWeight.Bold)
Text("All themes unlocked for testing. Your choice is saved on this device.",color=TextMuted,fontSize=13.sp)
// Marks the option whose id equals LfxTheme.selected, then passes the context and the chosen id to
// LfxTheme.change.
LfxTheme.options.forEach{option->LfxFeatureAction((if(LfxTheme.selected==option.id)"✓ " else "○ ")+option.label,{LfxTheme.change(context,option.id)},Modifier.fillMaxWidth())}}}

@Composable
fun LfxProgramSearchDialog(
    channels:List<TvChannel>,
    epg:Map<Int,List<TvProgramme>>,
    onChoose:(TvChannel)->Unit,
    onDismiss:()->Unit
){
 var query by remember{mutableStateOf("")}
 val focusRequester=remember{FocusRequester()}
 // Keyed on query, channels and epg, so the search reruns only when one of them changes, not on
 // every recomposition.
 val results=remember(query, channels, epg){
 val needle=query.trim()
 // The query is trimmed before the length test, so " a " becomes "a" and returns nothing.
 if(needle.length<2)emptyList() else channels.asSequence().flatMap{ch->
   val programmes=epg[ch.id].orEmpty().filter{
    // Matching ignores case and checks both name and description. A channel missing from epg gets
    // an empty list, yet still reaches the result builder.
    it.name.contains(needle,true)||it.description.contains(needle,true)
   }.take(6)
   // One hit for a matching channel name, then one per matching programme
   sequence{yieldSearchResults(ch,needle,programmes)}
 }.take(100).toList()
 }

 Dialog(onDismissRequest=onDismiss,properties=DialogProperties(usePlatformDefaultWidth=false)){
 // Unit key: the search field takes focus once when the dialog opens. The effect sits in the
 // dialog's own composition, so it runs after the field and its requester are attached.
 LaunchedEffect(Unit){focusRequester.requestFocus()}
 Column(
  Modifier.fillMaxSize().padding(horizontal=80.dp,vertical=40.dp)
   .background(Background,RoundedCornerShape(4.dp))
   .border(1.dp,LfxTheme.accent,RoundedCornerShape(4.dp))
   .padding(18.dp),
  verticalArrangement=Arrangement.spacedBy(13.dp)
 ){
  Row(verticalAlignment=Alignment.CenterVertically){
   Text(
    "SEARCH CHANNELS & PROGRAMMES",
    color=TextWhite,
    fontSize=21.sp,
    fontWeight=FontWeight.Bold
   )
   Spacer(Modifier.weight(1f))
   LfxFeatureAction("Close",onDismiss)
  }

  var focused by remember{mutableStateOf(false)}
  Box(
   Modifier.fillMaxWidth()
    .onFocusChanged{focused=it.hasFocus}
    .border(
     if(focused)2.dp else 1.dp,
     if(focused)LfxTheme.accent else Color(0xFF45637D),
     RoundedCornerShape(4.dp)
    )
    .background(Color(0xFF182C41),RoundedCornerShape(4.dp))
    .padding(12.dp)
  ){
   // isBlank also covers a whitespace-only query, so the hint stays visible then.
   if(query.isBlank())Text(
    "Search programme, match or channel name",
    color=TextMuted
   )
   BasicTextField(
    query,
    {query=it},
    modifier=Modifier.fillMaxWidth().focusRequester(focusRequester),
    textStyle=TextStyle(color=TextWhite,fontSize=18.sp),
    cursorBrush=androidx.compose.ui.graphics.SolidColor(LfxTheme.accent),
    singleLine=true
   )
  }
  Text(
   "Searches channels and EPG programmes already received from your provider.",
   color=TextMuted,
   fontSize=12.sp
  )

  LazyColumn(
   Modifier.weight(1f),
   verticalArrangement=Arrangement.spacedBy(6.dp)
  ){
   // Rows are built by index into results, and each chosen row is passed back through onChoose.
   items(results.size){SearchResultItem(results,it,onChoose)}
   // This tests the raw query length, while the search trims first, so "a " passes here, finds
   // nothing and shows the no-matches row.
   if(query.length>=2&&results.isEmpty()) item(content=ComposableSingletonsLfxPremiumTestFeatures.noSearchMatches)
  }
 }}}
