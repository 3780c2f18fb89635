/*
 * Supplies the views for two lists in the TV navigation activity: the category column when
 * isCategory is true, and the main guide list otherwise. getItemViewType picks one of four kinds
 * from the activity's current section, posterMode and visible lists: EPG channel rows (2), sports
 * cards (3), VOD posters (1) and plain text rows (0). onCreateViewHolder builds each kind in code
 * with its own focus styling, and onBindViewHolder fills it from the activity's lists and sends
 * clicks and OK presses to chooseCategory or activateItem. The adapter holds no data of its own,
 * so the activity's lists and flags must still match the counts and types already reported when
 * the RecyclerView binds.
 */
package com.melnorel.tv

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Every count, type and item is read from activity at call time, so after the activity changes
 * section, posterMode or its lists, RecyclerView must be notified or bound rows will read
 * positions from the old state.
 */
class RowAdapter(private val isCategory: Boolean,private val activity: NativeTvNavigationActivity):RecyclerView.Adapter<NativeTvNavigationActivity.Row>(){
    override fun onCreateViewHolder(parent:ViewGroup,viewType:Int):NativeTvNavigationActivity.Row{
        // EPG channel row
        if(!isCategory && viewType==2){
            val row=LinearLayout(activity).apply{
                orientation=LinearLayout.HORIZONTAL
                isFocusable=true
                isFocusableInTouchMode=true
                gravity=Gravity.CENTER_VERTICAL
                background=null
                clipChildren=true
                clipToPadding=true
                // Compact layout uses 39dp rows, otherwise 42dp.
                layoutParams=RecyclerView.LayoutParams(MATCH_PARENT,activity.dp(if(activity.liveCompact)39 else 42)).apply{bottomMargin=0}
            }
            row.setOnFocusChangeListener{v,focused->
                val position=(v.parent as? RecyclerView)?.getChildAdapterPosition(v)?:-1
                val item=activity.visibleChannels().getOrNull(position)
                (row.getChildAt(0) as? LinearLayout)?.background=activity.epgChannelBackground(focused,position%2==0,item!=null&&activity.isTunedChannel(item))
                activity.updateEpgRowSelection(row,focused)
                if(focused&&position>=0){activity.lastGuidePosition=position;activity.updatePreviewPanel(position)}
            }
            return NativeTvNavigationActivity.Row(row)
        }
        // Sports hub card
        if(!isCategory && viewType==3){
            val card=LinearLayout(activity).apply{
                orientation=LinearLayout.VERTICAL
                setPadding(activity.dp(22),activity.dp(17),activity.dp(22),activity.dp(15))
                isFocusable=true
                isFocusableInTouchMode=true
                background=activity.sportsCardBackground(false)
                clipToOutline=false
                // Cards are 430×294dp in compact mode and 480×322dp otherwise, with 12dp right and
                // bottom margins to space them apart.
                layoutParams=RecyclerView.LayoutParams(activity.dp(if(activity.liveCompact)430 else 480),activity.dp(if(activity.liveCompact)294 else 322)).apply{rightMargin=activity.dp(12);bottomMargin=activity.dp(12)}
            }
            card.setOnFocusChangeListener{v,focused->
                card.background=activity.sportsCardBackground(focused)
                card.elevation=activity.dp(if(focused)12 else 1).toFloat()
                // A 1.012 scale makes a 480dp card about 5.8dp wider while focused.
                card.scaleX=if(focused)1.012f else 1f;card.scaleY=if(focused)1.012f else 1f
                if(focused){val position=(v.parent as? RecyclerView)?.getChildAdapterPosition(v)?:-1;if(position>=0)activity.lastGuidePosition=position}
            }
            // title, score, note and buttons start empty; onBindViewHolder passes the whole card
            // to bindSportsHubRow for section 4.
            val league=activity.text("LFX SPORTS  /  MATCH CENTER",13,true).apply{setPadding(0,0,0,0);letterSpacing=.12f;setTextColor(activity.accent)}
            val title=activity.text("",if(activity.liveCompact)20 else 23,true).apply{setPadding(0,0,0,0);maxLines=2;ellipsize=TextUtils.TruncateAt.END}
            val score=LinearLayout(activity).apply{orientation=LinearLayout.HORIZONTAL;gravity=Gravity.CENTER_VERTICAL}
            val note=activity.text("",13,false).apply{setPadding(0,0,0,0);setTextColor(Color.rgb(175,197,221));maxLines=1;ellipsize=TextUtils.TruncateAt.END}
            val buttons=LinearLayout(activity).apply{orientation=LinearLayout.HORIZONTAL;gravity=Gravity.CENTER_VERTICAL;clipChildren=true}
            // The child heights fill the card: in compact mode 32+53+95+34+48 = 262dp plus 17+15dp
            // padding gives exactly 294dp, and otherwise 286dp plus 32dp gives 318dp of the 322dp.
            card.addView(league,LinearLayout.LayoutParams(MATCH_PARENT,activity.dp(32)))
            card.addView(title,LinearLayout.LayoutParams(MATCH_PARENT,activity.dp(if(activity.liveCompact)53 else 59)))
            card.addView(score,LinearLayout.LayoutParams(MATCH_PARENT,activity.dp(if(activity.liveCompact)95 else 113)))
            card.addView(note,LinearLayout.LayoutParams(MATCH_PARENT,activity.dp(34)))
            card.addView(buttons,LinearLayout.LayoutParams(MATCH_PARENT,activity.dp(48)))
            return NativeTvNavigationActivity.Row(card)
        }
        // VOD poster card
        if(!isCategory && viewType==1){
            val card=LinearLayout(activity).apply{
                orientation=LinearLayout.VERTICAL
                setPadding(activity.dp(7),activity.dp(7),activity.dp(7),activity.dp(9))
                isFocusable=true
                isFocusableInTouchMode=true
                background=activity.focusShape(false)
            }
            card.setOnFocusChangeListener{v,focused->
                card.background=activity.focusShape(focused)
                if(focused){
                    val position=(v.parent as? RecyclerView)?.getChildAdapterPosition(v)?:-1
                    if(position>=0)activity.lastGuidePosition=position
                }
                // Focused posters scale by 1.022 and rise to 8dp elevation; unfocused ones go back
                // to 1 and 0.
                card.scaleX=if(focused)1.022f else 1f;card.scaleY=if(focused)1.022f else 1f
                card.elevation=if(focused)activity.dp(8).toFloat() else 0f
            }
            // The poster must stay child 0 and the label child 1, because onBindViewHolder reads
            // them back with getChildAt(0) and getChildAt(1).
            val poster=PosterImageView(activity).apply{
                scaleType=ImageView.ScaleType.CENTER_CROP
                adjustViewBounds=false
                background=activity.shape(Color.rgb(26,33,52),10)
                clipToOutline=true
                addOnAttachStateChangeListener(PosterAttachListener(this, activity))
            }
            card.addView(poster,LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT))
            val label=activity.text("",12,true).apply{maxLines=2;ellipsize=TextUtils.TruncateAt.END}
            card.addView(label,LinearLayout.LayoutParams(MATCH_PARENT,activity.dp(43)))
            return NativeTvNavigationActivity.Row(card)
        }
        // Plain text row for categories and guide entries
        val view=activity.text("",if(isCategory)13 else 14,isCategory).apply{
            letterSpacing=.005f
            isFocusable=true
            isFocusableInTouchMode=true
            maxLines=if(!isCategory && activity.section==4)2 else 1
            ellipsize=TextUtils.TruncateAt.END
            setPadding(activity.dp(14),0,activity.dp(12),0)
            background=activity.focusShape(false)
            // Category rows are 35dp with a 1dp gap; guide rows are 44dp, or 63dp with two lines
            // in section 4.
            layoutParams=RecyclerView.LayoutParams(MATCH_PARENT,activity.dp(if(isCategory)35 else if(activity.section==4)63 else 44)).apply{bottomMargin=activity.dp(if(isCategory)1 else 3)}
        }
        view.setOnFocusChangeListener{v,focused->
            val position=(v.parent as? RecyclerView)?.getChildAdapterPosition(v)?:-1
            // categorySurface also gets whether this row is lastCategoryPosition, so the chosen
            // category keeps its own surface after focus moves to the guide.
            v.background=if(isCategory)activity.categorySurface(focused,position==activity.lastCategoryPosition) else activity.focusShape(focused)
            if(isCategory)(v as TextView).setTextColor(if(focused)Color.rgb(24,38,58) else Color.WHITE)
            // Only guide text rows in section 0 update the preview; these are positions past the
            // visible channels, which get type 0.
            if(focused&&!isCategory&&activity.section==0&&position>=0){activity.updatePreviewPanel(position)}
        }
        // D-pad left/right moves focus between rail, categories and guide
        view.setOnKeyListener{v,key,event->
            if(event.action!=KeyEvent.ACTION_DOWN)return@setOnKeyListener false
            val position=(v.parent as? RecyclerView)?.getChildAdapterPosition(v)
            when{
                // A null position keeps the stored value, and coerceAtLeast turns -1 into 0. Right
                // from a category opens zone 2 and focuses the guide, left from the guide opens
                // zone 1, and left from a category opens zone 0 and focuses rail child 2. Right on
                // a guide row is not consumed.
                key==KeyEvent.KEYCODE_DPAD_RIGHT&&isCategory->{activity.lastCategoryPosition=position?.coerceAtLeast(0)?:activity.lastCategoryPosition;activity.showZone(2,true);activity.focusGuide();true}
                key==KeyEvent.KEYCODE_DPAD_LEFT&&!isCategory->{activity.lastGuidePosition=position?.coerceAtLeast(0)?:activity.lastGuidePosition;activity.showZone(1,true);activity.focusCategory();true}
                key==KeyEvent.KEYCODE_DPAD_LEFT&&isCategory->{activity.lastCategoryPosition=position?.coerceAtLeast(0)?:activity.lastCategoryPosition;activity.showZone(0,true);activity.rail.getChildAt(2).requestFocus();true}
                else->false
            }
        }
        return NativeTvNavigationActivity.Row(view)
    }
    /**
     * Poster mode counts visibleVod only when it is non-empty; with an empty visibleVod the guide
     * count is used, and getItemViewType returns 0 so those rows are plain text.
     */
    override fun getItemCount()=if(isCategory)activity.categoryItems.size else if(activity.posterMode && activity.visibleVod.isNotEmpty())activity.visibleVod.size else activity.guideItems.size
    override fun getItemViewType(position:Int):Int{
        // The checks run in order: a section 0 position with a channel is type 2 before any
        // section 4 or poster test.
        if(!isCategory && activity.section==0 && activity.visibleChannels().getOrNull(position)!=null)return 2
        if(!isCategory && activity.section==4)return 3
        return if(!isCategory && activity.posterMode && activity.visibleVod.isNotEmpty())1 else 0
    }
    override fun onBindViewHolder(holder:NativeTvNavigationActivity.Row,position:Int){
        // The checks pick the bind path by view kind, an EPG row by its view type. The final branch
        // assumes a TextView.
        if(!isCategory && activity.section==4 && holder.itemView is LinearLayout){
            activity.bindSportsHubRow(holder.itemView as LinearLayout,position)
        } else if(!isCategory && activity.section==0 && holder.itemViewType==2){
            // A position that no longer has a channel leaves the row as it was.
            activity.visibleChannels().getOrNull(position)?.let{activity.bindEpgRow(holder.itemView as LinearLayout,it,position)}
        } else if(!isCategory && activity.posterMode && activity.visibleVod.isNotEmpty() && holder.itemView is LinearLayout){
            val card=holder.itemView as LinearLayout
            val item=activity.visibleVod[position]
            val source=activity.vodSource(item)
            val label=card.getChildAt(1) as TextView
            // The label adds a tick when watched, the year in parentheses only if not blank, and
            // the source name only in watchlist mode; a watched item with a blank year in
            // watchlist mode reads "✓  Alpha · Main".
            label.text=(if(source!=null&&activity.isTitleWatched(source.id,item))"✓  " else "")+item.name+(if(item.year.isBlank())"" else "  (${item.year})")+(if(activity.watchlistMode&&source!=null)" · ${source.name}" else "")
            val poster=card.getChildAt(0) as ImageView
            activity.bindArtwork(poster,item.poster)
        } else {
            val view=holder.itemView as TextView
            view.text=if(isCategory)activity.categoryItems[position] else activity.guideItems[position]
            if(!isCategory && activity.section==4){
                view.maxLines=2
                view.setLineSpacing(activity.dp(3).toFloat(),1f)
            }
            // Background and colour are reset on every bind because a recycled view may still
            // carry another position's styling.
            val focused=view.isFocused
            view.background=if(isCategory)activity.categorySurface(focused,position==activity.lastCategoryPosition) else activity.focusShape(focused)
            if(isCategory){
                val category=activity.browserCategories.getOrNull(position)
                // Header categories use 14sp and the rest 13sp, both bold.
                view.textSize=if(category!=null&&category.header)14f else 13f
                view.setTypeface(view.typeface,Typeface.BOLD)
            }
            when{
                isCategory&&focused->view.setTextColor(Color.rgb(24,38,58))
                isCategory&&position==activity.lastCategoryPosition->view.setTextColor(Color.WHITE)
                else->view.setTextColor(Color.rgb(224,233,248))
            }
        }
        // The listener captures the position passed to this bind and is replaced on the next bind.
        holder.itemView.setOnClickListener{if(isCategory)activity.chooseCategory(position) else activity.activateItem(position)}
        // Text rows keep the D-pad zone listener set in onCreateViewHolder; their OK press clicks.
        if(holder.itemView !is TextView)holder.itemView.setOnKeyListener{_,key,event->
            if(event.action!=KeyEvent.ACTION_DOWN||key!=KeyEvent.KEYCODE_DPAD_CENTER&&key!=KeyEvent.KEYCODE_ENTER)return@setOnKeyListener false
            // DPAD_CENTER and ENTER act like a click and are consumed.
            if(isCategory)activity.chooseCategory(position) else activity.activateItem(position);true
        }
    }
}
