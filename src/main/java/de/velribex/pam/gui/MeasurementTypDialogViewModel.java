package de.velribex.pam.gui;

import de.velribex.pam.Utils;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.db.IncorrectNameException;
import de.velribex.pam.gui.viewmodels.NotificationVm;
import de.velribex.pam.gui.viewmodels.tooling.Action;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels;
import de.velribex.pam.gui.viewmodels.tooling.DialogViewModel;
import de.velribex.pam.gui.viewmodels.tooling.ModalViewModel;
import de.velribex.pam.gui.viewmodels.tooling.SimpleAction;
import de.velribex.pam.gui.viewmodels.tooling.SimpleProperty;
import de.velribex.pam.gui.viewmodels.tooling.WritableProperty;
import de.velribex.pam.model.AxisScaling;
import de.velribex.pam.model.CustomMeasurementType;
import de.velribex.pam.model.MeasurementColumns;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Defines a new measurement type (a CustomMeasurementType) and stores it in the connected
 * database. The result is true once the type is saved and committed, false when the dialog is
 * cancelled. A rejected name or a database error is shown as a notification and keeps the dialog
 * open.
 */
public class MeasurementTypDialogViewModel implements DialogViewModel<Boolean> {
    private static final Logger LOGGER = Utils.getLogger(MeasurementTypDialogViewModel.class);

    public static final ChildViewModels.ChildVmCategory<NotificationVm<SaveError>> ERROR_CATEGORY;
    public static final ChildViewModels.ChildVmCategories CHILD_CATEGORIES;

    static {
        var builder = ChildViewModels.ChildVmCategories.newBuilder();
        ERROR_CATEGORY = builder.register("measurement-type-error");
        CHILD_CATEGORIES = builder.build();
    }

    public enum SaveError {
        /** The name is the name of a built-in type or of a type already stored. */
        NAME_NOT_AVAILABLE,
        DATABASE_ERROR
    }

    private final ModalViewModel.ViewModelResult<Boolean> result = new ModalViewModel.ViewModelResult<>();
    private final ChildViewModels childVms =
            ChildViewModels.ChildViewModelsFactory.makeDefault().makeFor(CHILD_CATEGORIES);

    private final SimpleProperty<String> name = new SimpleProperty<>("");
    private final SimpleProperty<Boolean> isTriple = new SimpleProperty<>(false);
    private final SimpleProperty<Boolean> isXLogarithmic = new SimpleProperty<>(false);
    private final SimpleProperty<Boolean> isYLogarithmic = new SimpleProperty<>(false);
    private final SimpleProperty<String> inputName1 = new SimpleProperty<>("");
    private final SimpleProperty<String> inputUnit1 = new SimpleProperty<>("");
    private final SimpleProperty<String> inputName2 = new SimpleProperty<>("");
    private final SimpleProperty<String> inputUnit2 = new SimpleProperty<>("");
    private final SimpleProperty<String> outputName = new SimpleProperty<>("");
    private final SimpleProperty<String> outputUnit = new SimpleProperty<>("");

    /**
     * The type name and the axis names must not be blank; the second input name only counts for
     * triples. Units may stay empty, as for dimensionless values.
     */
    private final SimpleProperty<Boolean> isComplete = new SimpleProperty<>(false);
    private final SimpleAction saveAction = new SimpleAction(isComplete, this::save);
    private final SimpleAction cancelAction = new SimpleAction(new SimpleProperty<>(true), this::cancel);

    public MeasurementTypDialogViewModel() {
        for (var prop : List.of(name, inputName1, inputName2, outputName)) {
            prop.onChange().addHandler(evt -> updateIsComplete());
        }
        isTriple.onChange().addHandler(evt -> updateIsComplete());
    }

    private void updateIsComplete() {
        boolean complete = !name.get().isBlank() && !inputName1.get().isBlank() && !outputName.get().isBlank()
                && (!isTriple.get() || !inputName2.get().isBlank());
        // Set only on a change, so the bound save button is not notified on every keystroke.
        if (complete != isComplete.get()) {
            isComplete.set(complete);
        }
    }

    /**
     * The second input is stored only for triples. addMeasurementType does not commit, so the
     * commit follows here.
     */
    private void save() {
        boolean triple = isTriple.get();
        CustomMeasurementType type = new CustomMeasurementType(
                name.get().trim(),
                isXLogarithmic.get() ? AxisScaling.LOG : AxisScaling.LINEAR,
                isYLogarithmic.get() ? AxisScaling.LOG : AxisScaling.LINEAR,
                triple ? MeasurementColumns.TRIPEL : MeasurementColumns.PAIR,
                inputUnit1.get().trim(),
                triple ? Optional.of(inputUnit2.get().trim()) : Optional.empty(),
                outputUnit.get().trim(),
                inputName1.get().trim(),
                triple ? Optional.of(inputName2.get().trim()) : Optional.empty(),
                outputName.get().trim(),
                false);
        try {
            DataAccess.addMeasurementType(type);
            DataAccess.commit();
            result.complete(true);
        } catch (IncorrectNameException e) {
            LOGGER.log(Level.INFO, "Measurement type name rejected: {0}", e.getMessage());
            childVms.showAndAwait(new NotificationVm<>(SaveError.NAME_NOT_AVAILABLE), ERROR_CATEGORY);
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Encountered Exception", e);
            DataAccess.rollBack();
            childVms.showAndAwait(new NotificationVm<>(SaveError.DATABASE_ERROR), ERROR_CATEGORY);
        }
    }

    private void cancel() {
        result.complete(false);
    }

    @Override
    public ModalViewModel.ViewModelResult<Boolean> viewModelResult() {
        return result;
    }

    @Override
    public ChildViewModels.ChildVmHandlerRegistrar childRegistrar() {
        return childVms.registrar();
    }

    /**
     * Closing the window counts as cancel.
     */
    @Override
    public Action closeAction() {
        return cancelAction;
    }

    public Action saveAction() {
        return saveAction;
    }

    public Action cancelAction() {
        return cancelAction;
    }

    public WritableProperty<String> name() {
        return name;
    }

    public WritableProperty<Boolean> isTriple() {
        return isTriple;
    }

    public WritableProperty<Boolean> isXLogarithmic() {
        return isXLogarithmic;
    }

    public WritableProperty<Boolean> isYLogarithmic() {
        return isYLogarithmic;
    }

    public WritableProperty<String> inputName1() {
        return inputName1;
    }

    public WritableProperty<String> inputUnit1() {
        return inputUnit1;
    }

    public WritableProperty<String> inputName2() {
        return inputName2;
    }

    public WritableProperty<String> inputUnit2() {
        return inputUnit2;
    }

    public WritableProperty<String> outputName() {
        return outputName;
    }

    public WritableProperty<String> outputUnit() {
        return outputUnit;
    }
}
