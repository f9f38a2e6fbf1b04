/*
 * Holds one RecyclerView row and looks up its title label, type label and no-stops image once;
 * construction throws if the row layout lacks any of them.
 */
package com.obvaria.utilityappandroid.ui

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.obvaria.utilityappandroid.R

class ViewHolderImpl(val view: View): RecyclerView.ViewHolder(view){
    val lblTitle: TextView = view.findViewById<TextView>(R.id.lblTitle)!!
    val lblType : TextView = view.findViewById<TextView>(R.id.lblType)!!
    val imgNoStops :ImageView = view.findViewById<ImageView>(R.id.imgNoStops)!!
}
