package flipboard.gui.section.item;

import flipboard.model.SidebarGroup;

/**
 * An item view that shows a pagebox, a group of sidebar items of the section.
 */
public interface SidebarItem extends ItemView {
	void setPagebox(SidebarGroup pagebox);
}
