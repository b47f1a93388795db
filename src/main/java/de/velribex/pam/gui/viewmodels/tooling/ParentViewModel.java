/*
 * Exposes the registrar that accepts handler groups for this view model's children.
 */
package de.velribex.pam.gui.viewmodels.tooling;

public interface ParentViewModel {
    ChildViewModels.ChildVmHandlerRegistrar childRegistrar();
}
