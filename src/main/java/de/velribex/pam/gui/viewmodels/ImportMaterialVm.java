/*
 * Runs a whole material import as a chain of child dialogs once the view has registered its
 * handlers, then completes its own result whether or not anything was imported. The user picks a
 * file, its format is guessed from the path, and the file is parsed into a material plus its
 * optional components. An identity view model then decides what to import. On confirmation, new
 * material types are stored, and each chosen material goes through warning notifications and the
 * material data dialog. Failures roll back the transaction and are reported through an import
 * error event.
 */
package de.velribex.pam.gui.viewmodels;

import de.velribex.pam.Utils;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.gui.GuiFactory;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels;
import de.velribex.pam.gui.viewmodels.tooling.ModalViewModel;
import de.velribex.pam.io.importing.ConfiguredImportFormat;
import de.velribex.pam.io.importing.DeserializedMaterial;
import de.velribex.pam.io.importing.FileParser;
import de.velribex.pam.io.importing.ImportFormat;
import de.velribex.pam.io.text.TextFileFormat;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributes;
import de.velribex.pam.model.MaterialType;
import de.velribex.pam.model.Mixture;

import java.awt.Frame;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class ImportMaterialVm implements ModalViewModel<Utils.NoData> {

	enum ImportError {
		FAILED_TO_GET_DATA,
		DATA_SET_CONNECTION_FAILED,
		CANNOT_REUSE_ENTITY_ANYMORE;
	}

	private final static Logger LOGGER = Utils.getLogger(ImportMaterialVm.class);

	public static final ChildViewModels.ChildVmCategory<ImportMaterialFileSelectVm> FILE_SELECT_CATEGORY;
	public static final ChildViewModels.ChildVmCategory<ImportMaterialIdentityVm> IDENTITY_CATEGORY;
	public static final ChildViewModels.ChildVmCategory<NotificationVm<DeserializedMaterial.ImportWarning>> WARNING_CATEGORY;
	public static final ChildViewModels.ChildVmCategories CHILD_CATEGORIES;

	static {
		// All three categories are registered before build() creates the set that the constructor
		// hands to the child view model factory.
		ChildViewModels.ChildVmCategoriesBuilder builder = ChildViewModels.ChildVmCategories.newBuilder();
		FILE_SELECT_CATEGORY = builder.register("file-select");
		IDENTITY_CATEGORY = builder.register("identity");
		WARNING_CATEGORY = builder.register("warning");
		CHILD_CATEGORIES = builder.build();
	}

	private final GuiFactory guiFactory;
	private final Utils.Event<ImportError> importErrorEvent = new Utils.Event<>();
	private final Frame parent;
	private final Utils.MutableReference<Boolean> retryFlag = new Utils.MutableReference<>(true);
	private final MaterialAttributes matAttr;
	private final ChildViewModels childVms;

	private final ModalViewModel.ViewModelResult<Utils.NoData> result = new ViewModelResult<>();

	public ImportMaterialVm(GuiFactory guiFactory, Frame parent, MaterialAttributes matAttr,
	                        ChildViewModels.ChildViewModelsFactory childVmsFactory) {
		this.guiFactory = guiFactory;
		this.parent = parent;
		this.matAttr = matAttr;
		this.childVms = childVmsFactory.makeFor(CHILD_CATEGORIES);
	}

	@Override
	public ChildViewModels.ChildVmHandlerRegistrar childRegistrar() {
		return childVms.registrar();
	}

	@Override
	public void onHandlersReady() {
		// performImport blocks in each showAndAwait and handles its own failures, so the result is
		// completed even after a cancel or an error.
		performImport();
		this.result.complete(Utils.NoData.INSTANCE);
	}

	@Override
	public ViewModelResult<Utils.NoData> viewModelResult() {
		return this.result;
	}

	private void performImport() {
		//noinspection OptionalUsedAsFieldOrParameterType
		Optional<ImportFormat.ImportParameters> paramOpt = childVms.showAndAwait((new ImportMaterialFileSelectVm()), FILE_SELECT_CATEGORY);
		if (paramOpt.isEmpty()) {
			return;
		}

		final Path path = paramOpt.get().filePath();
		ImportFormat importFormat = ImportFormat.guessImportFormat(path);

		var params = new TextFileFormat.DeserializationParams(Locale.getDefault(Locale.Category.FORMAT), this.matAttr);
		try {
			DeserializedMaterial desMaterial = importFormat.importFiles(path, params);
			// Flattens the top-level material and whichever components are present. A mixture with
			// both components gives three entries; a plain material gives one.
			List<DeserializedMaterial> desMaterialList = Stream.of(
					Optional.of(desMaterial),
					desMaterial.matA(),
					desMaterial.matB()
			).<DeserializedMaterial>flatMap(Optional::stream).toList();

			ImportMaterialIdentityVm identityResolutionViewModel =
					ImportMaterialIdentityVm.make(desMaterialList, Set.of(desMaterial), this.matAttr,
							ChildViewModels.ChildViewModelsFactory.makeDefault());
			identityResolutionViewModel.addFailedToGetDataListener(v -> importErrorEvent.raise(ImportError.FAILED_TO_GET_DATA));
			identityResolutionViewModel.addConfirmListener(event -> onImportIdentitiesConfirmed(retryFlag, event));

			// When nothing needs a decision and the import is possible, confirmation runs at once
			// without showing the dialog. The confirm listener then commits exactly as it would
			// after a user confirmation.
			if (!identityResolutionViewModel.needsDecisions() && identityResolutionViewModel.canImport()) {
				identityResolutionViewModel.confirmImport();
			} else {
				/* showAndAwait is basically part of the onIdentitiesConfirm handler.
				 * Unfortunately, this also means that all exception handling that originates from the listener
				 * has to take place there.
				 */
				childVms.showAndAwait(identityResolutionViewModel, IDENTITY_CATEGORY);
			}
		} catch (ConfiguredImportFormat.UnsupportedFileVariantException | ConfiguredImportFormat.InvalidInputFileException |
		         IOException | FileParser.FileParserException | ImportMaterialIdentityVm.DataSetUnavailableException | ClassNotFoundException e) {
			// Parse and data set failures are only logged. No message reaches the user, and
			// onHandlersReady still completes the result.
			LOGGER.log(Level.WARNING, "An exception occurred!", e);
		}
	}

	/**
	 * Maps each failure of commitEntities to an import error. A user cancellation raises nothing,
	 * because commitEntities has already rolled back.
	 */
	private void onImportIdentitiesConfirmed(Utils.MutableReference<Boolean> retryFlag,
	                                           ImportMaterialIdentityVm identityVm) {
		try {
			commitEntities(identityVm);
		} catch (SQLException e) {
			importErrorEvent.raise(ImportError.DATA_SET_CONNECTION_FAILED);
		} catch (ImportMaterialIdentityVm.CannotReuseEntityException e) {
			retryFlag.value = true;
			importErrorEvent.raise(ImportError.CANNOT_REUSE_ENTITY_ANYMORE);
		} catch (ImportMaterialIdentityVm.UserCanceledException e) {
		}
	}

	private void commitEntities(ImportMaterialIdentityVm identityVm)
			throws SQLException, ImportMaterialIdentityVm.CannotReuseEntityException, ImportMaterialIdentityVm.UserCanceledException {
		try {
			// Commits earlier pending work so that the rollback in the catch block discards only
			// the changes made by this import.
			DataAccess.commit();
			ImportMaterialIdentityVm.ChosenImports chosenImports = identityVm.makeImportableEntities();
			/*
			 * Add all *new* MaterialTypes to the database.
			 */
			for (MaterialType t : chosenImports.materialTypes()) {
				t.type = DataAccess.addMaterialType(t);
			}
			// Committing here keeps the new material types even if a later material is cancelled
			// and rolled back.
			DataAccess.commit();

			List<Material> importedMats = new ArrayList<>();
			for (Material nextMat : chosenImports.materials()) {
				// TODO: Create proper RecommendationDialog instead of this ami-dialog
				for (DeserializedMaterial.ImportWarning warning : chosenImports.sourceMaterials().get(nextMat).importWarnings()) {
					childVms.showAndAwait(new NotificationVm<>(warning), WARNING_CATEGORY);
				}
				// If this mixture references already imported materials, replace the references.
				// TODO: Detect infinite loops, in the UI (best: forbid them)
				if (nextMat instanceof Mixture mix) {
					// Only components that appear earlier in the loop are matched, so a mixture
					// listed before its component keeps the deserialized reference. The stored
					// copy is fetched by name.
					if (importedMats.contains(mix.matARef)) {
						mix.matARef = DataAccess.getMaterial(mix.matARef.getName());
					}
					if (importedMats.contains(mix.matBRef)) {
						mix.matBRef = DataAccess.getMaterial(mix.matBRef.getName());
					}
				}
				// If the name is still free in the database after this dialog, nothing was stored
				// under it. This is treated as a cancellation, and the whole import is rolled
				// back.
				guiFactory.newMaterialDataDialog(parent, true, nextMat, true);
				if (DataAccess.isMaterialNameAvailable(nextMat.getName())) {
					throw new ImportMaterialIdentityVm.UserCanceledException();
				}
				importedMats.add(nextMat);
			}
		} catch (SQLException | ImportMaterialIdentityVm.CannotReuseEntityException | ImportMaterialIdentityVm.UserCanceledException e) {
			// Rolls back and rethrows the exception unchanged, so that onImportIdentitiesConfirmed
			// can map the failure.
			DataAccess.rollBack();
			throw e;
		}
	}

}
