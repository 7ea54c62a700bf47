// Stand-in for android.view.View of the Android platform (android.jar): only what the hooks and
// the example app name.
package android.view;

public class View {

    public interface OnClickListener {
        void onClick(View v);
    }

    public interface OnLongClickListener {
        boolean onLongClick(View v);
    }

    /**
     * Fixed text, unlike Android's View.
     */
    @Override
    public String toString() {
        return "View";
    }
}
