/*
 * Renders a promo card from a sidebar group's pagebox hints. When its background or action button
 * is tapped, it logs a pagebox_tap usage event and opens the screen that matches pageboxName:
 * login, the accounts list, find people or profile editing. setPagebox must run before a tap or
 * applyContent, because both read sidebarGroup and renderHints. bindItem only records the section
 * id that is reported with the event. The card carries no feed item and ignores the list's padding
 * and click-listener hooks.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.LoginCallback;
import flipboard.activities.UpdateAccountActivity;
import flipboard.core.R;
import flipboard.gui.PageboxBaseView;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ImageManager;
import flipboard.util.IntentLauncher;

public final class PageboxItemView extends PageboxBaseView<String> implements View.OnClickListener, SidebarItem {
    private SidebarGroup.RenderHints renderHints;
    private SidebarGroup sidebarGroup;
    /**
     * Remote id of the bound section. It stays null if bindItem was only ever given a null
     * section.
     */
    private String sectionId;

    public PageboxItemView(Context context) {
        super(context);
    }

    @Override
    protected final void onFinishInflate() {
        super.onFinishInflate();

        // The card background and the button share one onClick, so the whole card acts as one
        // action.
        backgroundView.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    @Override
    public final void setPagebox(SidebarGroup sidebarGroup) {
        this.sidebarGroup = sidebarGroup;
        this.renderHints = sidebarGroup.getPageboxHints();

        String type = renderHints.type;
        // Hands the render-hint type to the base class as this card's content.
        setContent(type);
    }

    @Override
    public final void bindItem(Section section, FeedItem item) {
        if (section != null) {
            sectionId = section.tocSection.getRemoteid();
        }
    }

    @Override
    public final void onClick(View v) {
        // A card without a pagebox name does nothing on tap, not even logging.
        if (pageboxName == null) {
            return;
        }

        // The event is submitted before the switch, so a name that matches no case is still logged
        // but opens nothing.
        UsageEvent.create(UsageEvent.EventAction.pagebox_tap, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.display_style, renderHints.type)
                .set(UsageEvent.CommonEventData.type, sidebarGroup.usageType)
                .set(UsageEvent.CommonEventData.page_num, renderHints.pageIndex)
                .submit();

        switch (pageboxName) {

            case "pageboxCreateAccount":
                AccountLoginActivity.startLogin(getContext(), "pagebox", new LoginCallback(null));
                break;

            case "pageboxAddService":
                String title = getResources().getString(R.string.your_accounts);
                Intent intent = GenericFragmentActivity.createIntent(getContext(), title, 2, "pagebox");
                getContext().startActivity(intent);
                break;

            case "pageboxFindFriends":
                IntentLauncher.openFindPeople(getContext(), FlipboardManager.getInstanceStatic().getUser().uid, "pagebox");
                break;

            case "pageboxCompleteProfile":
                Intent completeProfile = new Intent(getContext(), UpdateAccountActivity.class);
                getContext().startActivity(completeProfile);
                break;
        }
    }

    @Override
    protected final void applyContent() {
        // Picks the button label from the same four names that onClick handles, so each label
        // stays paired with its action.
        int actionText = 0;
        switch (pageboxName) {
            case "pageboxCompleteProfile":
                actionText = R.string.edit_profile;
                break;

            case "pageboxCreateAccount":
                actionText = R.string.edu_create_an_account_button;
                break;

            case "pageboxAddService":
                actionText = R.string.edu_add_social_account_button;
                break;

            case "pageboxFindFriends":
                actionText = R.string.edu_find_friends_button;
                break;
        }

        titleView.setText(sidebarGroup.title);
        descriptionView.setText(sidebarGroup.description);
        actionButton.setText(actionText);

        // The background image comes from the render hints, while the logo is always the bundled
        // drawable.
        ImageManager.with(getContext()).withImage(renderHints.backgroundImage).into(backgroundView);
        logoView.setImageResource(R.drawable.ic_logo);
    }

    @Override
    public final FeedItem getItem() {
        // Returns null because the card is built from a sidebar group, not a FeedItem.
        return null;
    }

    @Override
    public final View getView() {
        return this;
    }

    @Override
    public final boolean isFullBleed() {
        return false;
    }

    @Override
    public final void setClickListener(int position, OnClickListener listener) {
    }

    @Override
    public final boolean applyTopPadding(int topOffset) {
        // Returns false to report that the top offset was not applied.
        return false;
    }
}
