package com.nortaria.worklog.job_templates.items;

import com.nortaria.worklog.items.Item;
import com.nortaria.worklog.nortaria.NamedEntity;

/**
 * Links one item to a template by ids. The id is 0 for a link not yet stored. item stays null
 * until it is set.
 */
public class TemplateItem extends NamedEntity {

    private long itemId;
    private long templateId;
    private Item item;

    public TemplateItem(long templateId, long itemId, long id) {
        this.templateId = templateId;
        this.itemId = itemId;
        this.id = id;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public long getTemplateId() {
        return templateId;
    }

    public long getItemId() {
        return itemId;
    }
}
