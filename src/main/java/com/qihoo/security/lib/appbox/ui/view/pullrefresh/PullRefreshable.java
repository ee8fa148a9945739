/*
 * Declares an interface with no methods, so implementing it requires no added behavior.
 */
package com.qihoo.security.lib.appbox.ui.view.pullrefresh;

public interface PullRefreshable {

}
