/*
 * Shows Module.ModuleInstances entries in a RecyclerView, each with its name, an edit button label
 * and an image loaded through Glide. Tapping the edit button starts ModuleActivity with the
 * entry's ordinal under the "module" extra. Binding takes its Context from the holder's view. The
 * weakly held constructor Context is used only to launch that activity.
 */
package de.calvania.specialpro.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.ModuleActivity;
import de.calvania.specialpro.utils.Module;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

public class ModulesRecyclerAdapter extends RecyclerView.Adapter<ModulesRecyclerAdapter.ModulesRecyclerViewHolder> {

    private List<Module.ModuleInstances> items;
    /**
     * A WeakReference does not keep the Context alive. Once the Context has been collected,
     * onClick returns without doing anything.
     */
    private Reference<Context> context;

    public ModulesRecyclerAdapter(Context context, List<Module.ModuleInstances> items) {
        this.items = items;
        this.context = new WeakReference<>(context);
    }

    @Override
    public ModulesRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_module, null);

        return new ModulesRecyclerViewHolder(listView);
    }

    @Override
    public void onBindViewHolder(ModulesRecyclerViewHolder holder, int position) {
        Module.ModuleInstances module = items.get(position);
        Context context = holder.itemView.getContext();

        holder.moduleName.setText(module.nameResId);
        holder.editButton.setText(context.getString(R.string.btn_edit_module_configuration));

        // A drawableResId of 0 means no image, so loading is skipped and a recycled holder keeps
        // its previous image.
        if (module.drawableResId != 0) {
            // Loads at immediate priority with no animation and caches on disk with Glide's ALL
            // strategy.
            Glide.with(context)
                    .load(module.drawableResId)
                    .priority(Priority.IMMEDIATE)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.moduleButton);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ModulesRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public ImageView moduleButton;
        public TextView moduleName;
        public Button editButton;

        ModulesRecyclerViewHolder(View itemView) {
            super(itemView);

            moduleButton = itemView.findViewById(R.id.moduleButton);
            moduleName = itemView.findViewById(R.id.moduleName);
            editButton = itemView.findViewById(R.id.editButton);

            // Only the edit button gets this listener; the rest of the row is not clickable
            // through this holder.
            editButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Context c = context.get();
            if (c == null) return;

            //edit
            if(view.getId() == R.id.editButton) {
                Intent intent = new Intent(c, ModuleActivity.class);
                // The enum ordinal is passed as an int under the key "module".
                intent.putExtra("module", items.get(getAdapterPosition()).ordinal());
                c.startActivity(intent);
            }
        }
    }

}
