/*
 * The callback contract for presenters whose update status can be redrawn on demand.
 */
package com.lenovo.lenovoabout;

import com.lenovo.lenovoabout.ui.ActionCallback;

public interface UpdateCheckable extends ActionCallback {
    // 刷新检查更新
    void refreshStatus();
}
