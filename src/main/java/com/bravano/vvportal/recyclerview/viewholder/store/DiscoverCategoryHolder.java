/*
 * Shows one discover category: its title, an optional open count, and a grid of child categories
 * built from scratch on each bind. bindModel stores the category id and name for later clicks,
 * sets the header texts, and then inflates rows of cells, three per row on a phone and six on a
 * tablet. Every click goes through one onClick, which tells the title, the count and the child
 * cells apart by view id. For a child cell it uses the id and name stored on that cell as tags. It
 * then asks the OnOpenMoreListener to open the matching list.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.CategoryChild;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenMoreListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;

public class DiscoverCategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
    private TextView tvTitle;
    private TextView tvCount;

    /**
     * Saved by bindModel so that title and count clicks can report the parent category.
     */
    private int categoryId;
    private String categoryName;

    /**
     * Holds the child rows. It is emptied and refilled on every bind.
     */
    private LinearLayout llCategoryChild;
    private final OnOpenMoreListener mOnOpenMoreListener;
    private final LayoutInflater inflater;

    public DiscoverCategoryHolder(View itemView, LayoutInflater inflater, OnOpenMoreListener mOnOpenMoreListener) {
        super(itemView);

        this.inflater = inflater;

        llCategoryChild = itemView.findViewById(R.id.ll_discover_category_child);

        getView(itemView);

        tvCount.setOnClickListener(this);
        tvTitle.setOnClickListener(this);

        this.mOnOpenMoreListener = mOnOpenMoreListener;
    }

    private void getView(View itemView) {
        tvTitle = itemView.findViewById(R.id.tv_discover_category_title);
        tvCount = itemView.findViewById(R.id.tv_discover_category_count);
    }


    public void bindModel(Category category) {
        categoryId = category.id;
        categoryName = category.name;

        setCategoryNameCount(category);

        generateChild(category);
    }

    /**
     * The row count is the number of children divided by the column count, rounded up. For
     * example, 7 children in 3 columns gives 3 rows, or 9 cells. The last two cells receive a null
     * child, so they stay blank and unclickable.
     */
    private void generateChild(Category category) {
        int size = category.childList.size();

        int columnCount;

        if (MyApplication.instance.isPad) {
            columnCount = 6;
        } else {
            columnCount = 3;
        }

        int rowCount;
        if (size % columnCount == 0) {
            rowCount = size / columnCount;
        } else {
            rowCount = size / columnCount + 1;
        }

        // Cleared before the empty check, so a recycled holder drops old rows even when the new
        // category has no children.
        llCategoryChild.removeAllViews();

        if (size == 0)
            return;

        for (int i = 0; i < rowCount; i++) {
            LinearLayout llChild = (LinearLayout) inflater.inflate(R.layout.item_view_group_ll, null);

            for (int j = 0; j < columnCount; j++) {
                int position = i * columnCount + j;

                CategoryChild categoryChild = null;

                if (position < size) {
                    categoryChild = category.childList.get(position);
                }

                View v = inflater.inflate(R.layout.item_discover_category_child, null);
                // Weight 1 gives every cell in a row an equal share of the width. This keeps blank
                // trailing cells the same size as filled ones.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) MyApplication.instance.getResources().getDimension(R.dimen.category_item_height),
                        1);
                llChild.addView(v, params);

                setChildView(v, categoryChild);
            }
            LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            llCategoryChild.addView(llChild, paramsLL);
        }
    }

    private void setCategoryNameCount(Category category) {
        TextTool.setText(tvTitle, categoryName);
        // An open count of 0 hides the count view entirely, so that view cannot be clicked for
        // such a category.
        if (category.openCount == 0) {
            tvCount.setVisibility(View.GONE);
        } else {
            tvCount.setVisibility(View.VISIBLE);
            tvCount.setText(String.valueOf(category.openCount));
        }
    }

    /**
     * Padding cells get no click listener and no tags. This matters because onClick reads the tags
     * from any other view it receives.
     */
    private void setChildView(View v, CategoryChild child) {

        if (child == null)
            return;

        v.setOnClickListener(this);

        v.setTag(R.id.child_category_id, child.id);
        v.setTag(R.id.child_category_name, child.name);

        TextView tvName = v.findViewById(R.id.tv_discover_category_child_name);
        TextTool.setText(tvName, child.name);

        TextView tvChildCount = v.findViewById(R.id.tv_discover_category_child_count);
        TextTool.setText(tvChildCount, String.valueOf(child.openCount));
    }

    @Override
    public void onClick(View v) {

        if (UITool.quickClick())
            return;

        int id = v.getId();
        if (id == R.id.tv_discover_category_count) {
            // The count opens the category list type and the title opens the parent category list
            // type, both for the category stored by bindModel.
            mOnOpenMoreListener.onOpenMore(categoryId, "", Const.MORE_TYPE_CATE, categoryName);
        } else if (id == R.id.tv_discover_category_title) {
            mOnOpenMoreListener.onOpenMore(categoryId, "", Const.MORE_TYPE_PARENT_CATE, categoryName);
        } else {
            // Any other view here is a child cell, because setChildView registers only cells that
            // have a child, and it tags them first.
            int childId = (int) v.getTag(R.id.child_category_id);
            String childName = (String) v.getTag(R.id.child_category_name);
            mOnOpenMoreListener.onOpenMore(childId, "", Const.MORE_TYPE_CATE, childName);
        }
    }
}
