/*
 * View contract with no operations beyond View, used by NullPresenter.
 */
package com.selririx.themescape.client.mvp.main;

import com.gwtplatform.mvp.client.View;

public interface NullDisplay extends View {

}
