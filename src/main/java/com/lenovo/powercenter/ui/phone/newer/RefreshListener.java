package com.lenovo.powercenter.ui.phone.newer;

/**
 * ClassName: RefreshListener
 * Description: Communication interface between fragment and tabActivity.
 *          1). sendRefreshIconMsg to notify refresh the view.
 *          2). sendCboxAllIconMsg to notify change the checkbox corresponding 
 *               UI layout in fragment.
 */
public interface RefreshListener {
    /**
     * Notify that the view should be refreshed.
     *
     * @param mode mode
     * @param settingsName settings name
     */
    void sendRefreshIconMsg(int mode, String settingsName);

    /**
     * Notify that the checkbox view should be refreshed.
     *
     * @param checked to refresh checkbox view
     */
    void sendCboxAllIconMsg(boolean checked);
}
