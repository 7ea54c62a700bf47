// Stand-in for the SDK's click hooks (io.embrace.android.embracesdk.ViewSwazzledHooks, outside
// code): each prints its call.
package io.embrace.android.embracesdk;

import android.view.View;

public final class ViewSwazzledHooks {

    public static final class OnClickListener {
        public static void _preOnClick(View.OnClickListener listener, View view) {
            System.out.println("[hook] ViewSwazzledHooks$OnClickListener._preOnClick("
                    + listener.getClass().getName() + ", " + view + ")");
        }
    }

    public static final class OnLongClickListener {
        public static void _preOnLongClick(View.OnLongClickListener listener, View view) {
            System.out.println("[hook] ViewSwazzledHooks$OnLongClickListener._preOnLongClick("
                    + listener.getClass().getName() + ", " + view + ")");
        }
    }
}
