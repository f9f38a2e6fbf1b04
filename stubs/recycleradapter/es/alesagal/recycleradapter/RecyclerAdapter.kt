/*
 * Stand-in for es.alesagal.recycleradapter.RecyclerAdapter, which no registry serves here: a small
 * working replacement with only what RoutesActivity calls. It inflates layoutRes for each row,
 * builds the holder through its (View) constructor and counts the items it was given.
 */
package es.alesagal.recycleradapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class RecyclerAdapter<VH : RecyclerView.ViewHolder>(
    private val items: List<*>,
    private val layoutRes: Int,
    private val holderClass: Class<VH>
) : RecyclerView.Adapter<VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        holderClass.getConstructor(View::class.java)
            .newInstance(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false))

    override fun getItemCount() = items.size
}
