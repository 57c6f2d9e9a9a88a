/*
 * Reacts to the consent checkbox: checking it hides the ConsentView's loginButton and unchecking
 * shows it again, then the login control's accessibility is refreshed to match.
 */
package app.login.consent;

import android.view.View;
import android.widget.CompoundButton;

public final class ConsentCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final ConsentView consentView;

    public ConsentCheckListener(ConsentView consentView) {
        this.consentView = consentView;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        ConsentView view = this.consentView;
        view.loginButton.setVisibility(checked ? View.GONE : View.VISIBLE);
        view.updateAccessibility();
    }
}
