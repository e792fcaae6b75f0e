// Stand-in for the form platform (host): a plug-in that works out quantities after an entry row is split.
package kd.bos.ext.scmc.plugin.operation;

import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;

public interface IEntryRowOpFormPlugin {
    default void calQtyTypeFields(EntryRowOpArgs args) {
    }
}
