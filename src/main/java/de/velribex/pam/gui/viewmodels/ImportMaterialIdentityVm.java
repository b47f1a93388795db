/*
 * A view model for an import dialog that decides, for each deserialized material and for each
 * material type those materials need, whether to reuse an entry already in the database or to
 * import it under a possibly new name. make() builds two IdentityResolutionViewModel instances,
 * one for materials and one for types, each backed by an EntityAdapter that queries DataAccess.
 * Events from the material resolution keep the type resolution in step as materials enter or leave
 * the import list, and both feed canImport. Once confirmed, makeImportableEntities turns the
 * decisions into ChosenImports, converting mixture components before their mixtures and reusing
 * earlier conversions. A failed database lookup raises failedToGetData and completes the dialog
 * result.
 */
package de.velribex.pam.gui.viewmodels;

import de.velribex.pam.Utils;
import de.velribex.pam.Utils.Event;
import de.velribex.pam.Utils.MutableReference;
import de.velribex.pam.Utils.NoData;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.gui.viewmodels.ImportMaterialIdentityVm.IdentityResolutionViewModel.ExistingEntityComparisonResult;
import de.velribex.pam.gui.viewmodels.tooling.Action;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels.ChildViewModelsFactory;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels.ChildVmCategories;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels.ChildVmCategoriesBuilder;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels.ChildVmHandlerRegistrar;
import de.velribex.pam.gui.viewmodels.tooling.DialogViewModel;
import de.velribex.pam.gui.viewmodels.tooling.ModalViewModel.ViewModelResult;
import de.velribex.pam.gui.viewmodels.tooling.SimpleAction;
import de.velribex.pam.gui.viewmodels.tooling.SimpleProperty;
import de.velribex.pam.io.importing.DeserializedMaterial;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributes;
import de.velribex.pam.model.MaterialType;
import de.velribex.pam.model.Mixture;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * The dialog result carries NoData and is completed by confirmImport, cancel or a failed data
 * lookup.
 */
public class ImportMaterialIdentityVm implements DialogViewModel<Utils.NoData> {
	public static final ChildVmCategories CHILD_CATEGORIES;
	static {
		// The builder has no categories added, so the child view models are made for an empty
		// category set.
		ChildVmCategoriesBuilder b = ChildViewModels.ChildVmCategories.newBuilder();
		CHILD_CATEGORIES = b.build();
	}

	/**
	 * Holds one EntityViewModel for each entity of type T and answers whether every entry is
	 * resolved; all database questions go through the EntityAdapter.
	 */
	public static class IdentityResolutionViewModel<T> {

		/**
		 * makeEntityViewModel maps these results to decisions: COMPATIBLE and EQUAL_AND_IMMUTABLE
		 * allow reuse unless the entity is force-imported, and EQUAL_AND_IMMUTABLE never needs a
		 * decision.
		 */
		enum ExistingEntityComparisonResult {
			NO_EXISTING,
			INCOMPATIBLE,
			COMPATIBLE,
			EQUAL_AND_IMMUTABLE,
		}

		/**
		 * Decision state for a single entity; an empty newKey means reusing the existing entry,
		 * and a present one means importing under that key.
		 */
		public class EntityViewModel {
			final T entity;
			private final boolean canUseExisting;
			private final boolean needsDecision;
			private Optional<String> newKey;

			private final Event<Boolean> newKeyValidityChanged = new Event<>();
			private final Event<Boolean> shouldReimportChanged = new Event<>();
			private final Event<Void> removed = new Event<>();

			private EntityViewModel(T entity, Optional<String> newKey, boolean canUseExisting, boolean needsDecision) {
				this.entity = Objects.requireNonNull(entity);
				this.canUseExisting = canUseExisting;
				this.needsDecision = needsDecision;
				this.newKey = newKey;
			}

			public boolean needsDecision() {
				return needsDecision;
			}

			public boolean canUseExisting() {
				return canUseExisting;
			}

			public boolean shouldImport() {
				return newKey.isPresent();
			}

			/**
			 * Returns the entity's own key from the adapter, not the chosen newKey.
			 */
			public String getKey() {
				return entityCollection.getKey(entity);
			}

			public Optional<String> getNewKey() {
				return newKey;
			}

			/**
			 * The import flag and the list add/remove events fire only when the choice flips, e.g.
			 * going from Optional.of("A") to Optional.of("B") raises only the validity and
			 * resolution events. newKey is assigned before the events fire, so listeners already
			 * see the new state.
			 */
			public void setNewKey(Optional<String> value) {
				final boolean shouldReimportBefore = shouldImport();
				this.newKey = value;
				final boolean shouldReimport = shouldImport();
				if(shouldReimportBefore != shouldReimport) {
					shouldReimportChanged.raise(shouldReimport);
					if(shouldReimport) {
						entityAddedToImportList.raise(entity);
					} else {
						entityRemovedFromImportList.raise(entity);
					}
				}
				try {
					newKeyValidityChanged.raise(checkNewKeyIsValid());
				} catch (DataSetUnavailableException e) {
					onFailedToGetData();;
				}
				// Raised on every call, even when the overall resolution did not change.
				conflictsAreResolvedChanged.raise(conflictsAreResolved());
			}

			/**
			 * Any failure in the lookup counts as an invalid key and is also reported through
			 * failedToGetData.
			 */
			public boolean newKeyIsValid() {
				try {
					return checkNewKeyIsValid();
				} catch (DataSetUnavailableException e) {
					onFailedToGetData();
					return false;
				}
			}

			/**
			 * A present key is valid when the adapter reports it available, and the orElseGet
			 * fallback makes reuse valid only when canUseExisting holds. An entity with an
			 * INCOMPATIBLE match starts with its own key, which the database already holds, so it
			 * stays invalid until it is renamed.
			 */
			private boolean checkNewKeyIsValid() throws DataSetUnavailableException {
				return Utils.map(newKey, entityCollection::keyIsAvailable).orElseGet(() -> canUseExisting);
			}

			public void addNewKeyValidityChangedListener(Consumer<Boolean> listener) {
				newKeyValidityChanged.add(listener);
			}

			public void addRemovedListener(Consumer<Void> listener) {
				removed.add(listener);
			}

			public void addShouldReimportChangedListener(Consumer<Boolean> handler) {
				this.shouldReimportChanged.add(handler);
			}
		}

		/**
		 * Holds every entry, both imported and reused; getEntitiesToBeImported filters on
		 * shouldImport.
		 */
		final List<EntityViewModel> entitiesToImport;
		private final EntityAdapter<T> entityCollection;
		/**
		 * Checked with contains, so membership follows the entity's equals.
		 */
		private final Collection<T> entitiesForceImport;

		private final Event<Boolean> conflictsAreResolvedChanged = new Event<>();
		private final Event<T> entityAddedToImportList = new Event<>();
		private final Event<T> entityRemovedFromImportList = new Event<>();
		private final Event<EntityViewModel> listEntryAdded = new Event<>();
		private final Event<Void> failedToGetData = new Event<>();

		/**
		 * Every entity is compared against the database here, so construction can fail with
		 * DataSetUnavailableException. Unlike ensureHasEntity, equal entities are not merged.
		 */
		IdentityResolutionViewModel(final Collection<T> entitiesToImport, final Collection<T> entitiesForceImport, final EntityAdapter<T> entityCollection) throws DataSetUnavailableException {
			this.entityCollection = Objects.requireNonNull(entityCollection);
			this.entitiesToImport = new ArrayList<>();
			this.entitiesForceImport = Objects.requireNonNull(entitiesForceImport);
			for (T entity: entitiesToImport) {
				this.entitiesToImport.add(makeEntityViewModel(entity));
			}
		}

		void addFailedToGetDataListener(Consumer<Void> listener) {
			failedToGetData.add(listener);
		}

		public List<EntityViewModel> getConflictedObjects() {
			return entitiesToImport.stream()
					.filter(EntityViewModel::needsDecision)
					.collect(Collectors.toList());
		}

		/**
		 * Matches by equals and throws IllegalStateException when absent; the conversion code
		 * depends on mixture components and material types already having entries.
		 */
		public EntityViewModel getVm(T entity) {
			return entitiesToImport.stream().filter(evm -> evm.entity.equals(entity))
					.findAny().orElseThrow(IllegalStateException::new);
		}

		boolean conflictsAreResolved() {
			// An entry is resolved if it reuses an allowed existing entity or is imported under a valid key
			return entitiesToImport.stream().allMatch(evm -> {
				try {
					// Reusing with canUseExisting makes the first clause false, and importing
					// under an available key makes the second false; reusing without permission,
					// or importing under a taken key, leaves the entry unresolved. An empty list
					// counts as resolved.
					return !((evm.shouldImport() || !evm.canUseExisting) &&
							(!evm.shouldImport() || !evm.checkNewKeyIsValid()));
				} catch (DataSetUnavailableException e) {
					// A failed lookup counts as unresolved and is reported, which the outer view
					// model turns into completing the dialog.
					onFailedToGetData();
					return false;
				}
			});
		}

		private void onFailedToGetData() {
			this.failedToGetData.raise(null);
		}

		void addConflictsAreResolvedChangedListener(Consumer<Boolean> listener) {
			conflictsAreResolvedChanged.add(listener);
		}

		void addEntityAddedToResolutionListener(Consumer<T> listener) {
			entityAddedToImportList.add(listener);
		}

		void addEntityRemovedFromResolutionListener(Consumer<T> listener) {
			entityRemovedFromImportList.add(listener);
		}

		public void addListEntryAddedListener(Consumer<EntityViewModel> listener) {
			listEntryAdded.add(listener);
		}

		boolean needsDecisions() {
			return entitiesToImport.stream().
					anyMatch(EntityViewModel::needsDecision);
		}

		List<T> getEntitiesToBeImported() {
			return entitiesToImport.stream()
				.filter(EntityViewModel::shouldImport)
				.map(le -> le.entity)
				.collect(Collectors.toList());
		}

		/**
		 * Adds an entry only when no equal entity is present, and announces it to list listeners
		 * only when it needs a decision. It does not raise conflictsAreResolvedChanged.
		 */
		void ensureHasEntity(final T entity) throws DataSetUnavailableException {
			if (!entitiesToImport.stream().anyMatch(evm -> evm.entity.equals(entity))) {
				final EntityViewModel evm = makeEntityViewModel(entity);
				entitiesToImport.add(evm);
				if(evm.needsDecision()) {
					listEntryAdded.raise(evm);
				}
			}
		}

		/**
		 * Removes the first equal entry and raises that entry's removed event; the import-list and
		 * resolution events are not raised.
		 */
		void removeEntity(T entity) {
			entitiesToImport.stream().filter(evm -> evm.entity.equals(entity)).findAny()
				.ifPresent(evm -> {
					entitiesToImport.remove(evm);
					evm.removed.raise(null);
				});
		}

		private EntityViewModel makeEntityViewModel(final T entity) throws DataSetUnavailableException {
			final var comparisonResult = entityCollection.compareWithExisting(entity);
			// Worked cases: a type that is value-equal to an existing one and not forced gets
			// canUseExisting true, an empty newKey and no decision. A forced material with no
			// existing match gets its own key and no decision. An unforced material with no match
			// still needs a decision and starts importing under its own key.
			final boolean canUseExisting = !entitiesForceImport.contains(entity) && (comparisonResult == ExistingEntityComparisonResult.COMPATIBLE || comparisonResult == ExistingEntityComparisonResult.EQUAL_AND_IMMUTABLE);
			final Optional<String> newKey = (canUseExisting ? Optional.empty() : Optional.ofNullable(entityCollection.getKey(entity)));
			final boolean needsDecision = (!entitiesForceImport.contains(entity) || comparisonResult != ExistingEntityComparisonResult.NO_EXISTING) && comparisonResult != ExistingEntityComparisonResult.EQUAL_AND_IMMUTABLE;
			return new EntityViewModel(entity, newKey, canUseExisting, needsDecision);
		}
	}

	/**
	 * sourceMaterials is keyed by identity, so each Material object maps to the
	 * DeserializedMaterial it came from.
	 */
	public static record ChosenImports(List<MaterialType> materialTypes, List<Material> materials, IdentityHashMap<Material, DeserializedMaterial> sourceMaterials) {
		public ChosenImports(List<MaterialType> materialTypes, List<Material> materials, IdentityHashMap<Material, DeserializedMaterial> sourceMaterials) {
			this.sourceMaterials = sourceMaterials;
			this.materialTypes = Collections.unmodifiableList(materialTypes);
			// Mixtures are placed after the materials they reference
			this.materials = materials.stream().sorted((mat1, mat2) -> {
				if(mat1 instanceof Mixture) {
					final Mixture mix = (Mixture)mat1;
					if(mix.matARef == mat2 || mix.matBRef == mat2) {
						return 1;
					}
				}
				return 0;
			}).toList();
		}
	}

	/**
	 * Raised with the recomputed canImport value whenever either resolution reports a change.
	 */
	private final Event<Boolean> canConfirmImportChanged = new Event<>();
	private final Event<ImportMaterialIdentityVm> confirmed = new Event<>();
	private final Event<Void> failedToGetData = new Event<>();
	private final IdentityResolutionViewModel<DeserializedMaterial> materialResolution;
	private final IdentityResolutionViewModel<MaterialType> typeResolution;
	private final ChildViewModels childVms;
	private final ViewModelResult<Utils.NoData> result = new ViewModelResult<>();

	private ImportMaterialIdentityVm(
			final IdentityResolutionViewModel<DeserializedMaterial> materialResolution,
			final IdentityResolutionViewModel<MaterialType> typeResolution,
			final MaterialAttributes matAttr,
			final ChildViewModelsFactory childVmsFactory) {
		this.materialResolution = Objects.requireNonNull(materialResolution);
		this.typeResolution = Objects.requireNonNull(typeResolution);
		this.childVms = childVmsFactory.makeFor(CHILD_CATEGORIES);
		// Both listeners ignore the single resolution's value and recompute the combined state.
		this.materialResolution.addConflictsAreResolvedChangedListener(resolved -> canConfirmImportChanged.raise(canImport()));
		this.typeResolution.addConflictsAreResolvedChangedListener(resolved -> canConfirmImportChanged.raise(canImport()));
		this.materialResolution.addFailedToGetDataListener(this::onFailedToGetData);
		this.typeResolution.addFailedToGetDataListener(this::onFailedToGetData);
		// When a material switches to importing, its non-mixture type is added to the type
		// resolution if that type is not already there.
		materialResolution.addEntityAddedToResolutionListener(e -> {
			try {
				if(!e.kind().isMixture()) {
					typeResolution.ensureHasEntity(e.makeMaterialType());
				}
			} catch (DataSetUnavailableException ex) {
				// This raises only this view model's event and does not complete the result as
				// onFailedToGetData does.
				failedToGetData.raise(null);
			}
		});
		// setNewKey has already cleared newKey before this event, so e is no longer listed; the
		// type is dropped only when no remaining imported material yields an equal type.
		materialResolution.addEntityRemovedFromResolutionListener(e -> {
			if(!e.kind().isMixture()) {
				if(!materialResolution.getEntitiesToBeImported().stream()
					.anyMatch(m -> Objects.equals(m.makeMaterialType(), e.makeMaterialType()))) {
					typeResolution.removeEntity(e.makeMaterialType());
				}
			}
		});
	}

	private void onFailedToGetData(Void ignored) {
		this.failedToGetData.raise(null);
		// Completes the dialog the same way cancel does.
		this.result.complete(Utils.NoData.INSTANCE);
	}

	static ImportMaterialIdentityVm make(
			final List<DeserializedMaterial> materials,
			final Collection<DeserializedMaterial> materialsForceImport,
			final MaterialAttributes matAttr,
			final ChildViewModelsFactory childVmsFactory) throws DataSetUnavailableException {
		// No commits while the initial resolutions are being built
		final MutableReference<Boolean> commitAfterEachAction = new MutableReference<>(false);
		// Both adapters read the flag, so lookups commit afterwards only once make has switched it
		// on.
		final EntityAdapter<DeserializedMaterial> materialAdapter = new EntityAdapter<>() {

			@Override
			public ExistingEntityComparisonResult compareWithExisting(final DeserializedMaterial entity) throws DataSetUnavailableException {
				final Optional<String> matAttrName = entity.attributes().getString(Attrs.NAME);
				// A material without a name is never matched, so it is imported under the empty
				// key that getKey returns for it.
				if (matAttrName.isEmpty()) {
					return ExistingEntityComparisonResult.NO_EXISTING;
				}
				final ExistingEntityComparisonResult comparisonResult;
				try {
					final Optional<Material> result = Optional.ofNullable(DataAccess.getMaterial(matAttrName.get()));
					// A material with the same name but a different kind counts as INCOMPATIBLE,
					// and any other match counts as COMPATIBLE; this adapter never returns
					// EQUAL_AND_IMMUTABLE.
					comparisonResult = result.map(m -> m.getType().getKind() != entity.kind() ? ExistingEntityComparisonResult.INCOMPATIBLE : ExistingEntityComparisonResult.COMPATIBLE).orElse(ExistingEntityComparisonResult.NO_EXISTING);
					if(commitAfterEachAction.value) {
						DataAccess.commit();
					}
				} catch (SQLException e) {
					// SQL failures are wrapped so callers deal with a single checked exception.
					throw new DataSetUnavailableException(e);
				}
				return comparisonResult;
			}

			@Override
			public boolean keyIsAvailable(final String key) throws DataSetUnavailableException {
				try {
					final boolean result = DataAccess.isMaterialNameAvailable(key);
					if(commitAfterEachAction.value) {
						DataAccess.commit();
					}
					return result;
				} catch (SQLException e) {
					throw new DataSetUnavailableException(e);
				}
			}

			@Override
			public String getKey(final DeserializedMaterial entity) {
				return entity.attributes().getString(Attrs.NAME).orElse("");
			}
		};
		final EntityAdapter<MaterialType> typeAdapter = new EntityAdapter<>() {

			@Override
			public ExistingEntityComparisonResult compareWithExisting(final MaterialType entity) throws DataSetUnavailableException {
				// A type with the same name is either value-equal and reused as
				// EQUAL_AND_IMMUTABLE, or INCOMPATIBLE; this adapter never returns COMPATIBLE, so
				// a type can be reused only when it is equal.
				final Optional<MaterialType> result = DataAccess.getMaterialType(entity.name);
				final ExistingEntityComparisonResult comparisonResult = result.map(m -> valueEquals(m, entity) ? ExistingEntityComparisonResult.EQUAL_AND_IMMUTABLE : ExistingEntityComparisonResult.INCOMPATIBLE).orElse(ExistingEntityComparisonResult.NO_EXISTING);
				return comparisonResult;
			}

			private boolean valueEquals(MaterialType a, MaterialType b) {
				// Kinds must match; for kind 1 the structure must match as well
				return a.kind == b.kind && (a.kind != 1 || a.structure == b.structure);
			}

			@Override
			public boolean keyIsAvailable(final String key) {
				// The check ignores case, so a new name that differs from an existing type only in
				// letter case is rejected.
				return !DataAccess.materialTypeWithNameExistsCaseInsensitive(key);
			}

			@Override
			public String getKey(final MaterialType entity) {
				return entity.name;
			}
		};
		commitAfterEachAction.value = false;
		try {
			// Either call failing with SQLException is reported as DataSetUnavailableException
			// before any resolution is built.
			DataAccess.commit();
			DataAccess.loadMaterialTypes();
		} catch (SQLException e) {
			throw new DataSetUnavailableException(e);
		}
		final IdentityResolutionViewModel<DeserializedMaterial> materialResolution = new IdentityResolutionViewModel<>(materials, materialsForceImport, materialAdapter);
		// Types are seeded only from materials that start out importing, with mixtures removed and
		// duplicates merged by equals; no type is forced, so equal existing types start out
		// reused.
		final IdentityResolutionViewModel<MaterialType> typeResolution = new IdentityResolutionViewModel<>(materialResolution.getEntitiesToBeImported().stream().map(d -> d.makeMaterialType()).filter(t -> !t.isMixture()).distinct().collect(Collectors.toCollection(ArrayList::new)), Collections.emptySet(), typeAdapter);
		// From here on, every adapter lookup made by user edits is followed by a commit.
		commitAfterEachAction.value = true;
		return new ImportMaterialIdentityVm(materialResolution, typeResolution, matAttr, childVmsFactory);
	}

	public IdentityResolutionViewModel<DeserializedMaterial> getMaterialResolution() {
		return materialResolution;
	}

	public IdentityResolutionViewModel<MaterialType> getTypeResolution() {
		return typeResolution;
	}

	public void confirmImport() {
		// The result is completed before the confirmed listeners run.
		result.complete(Utils.NoData.INSTANCE);
		confirmed.raise(this);
	}

	public boolean canImport() {
		 // Short-circuits, so the type resolution is not queried while material conflicts remain.
		 return materialResolution.conflictsAreResolved() && typeResolution.conflictsAreResolved();
	}

	public void cancel() {
		result.complete(Utils.NoData.INSTANCE);
	}

	public void addCanConfirmImportChangedListener(Consumer<Boolean> handler) {
		canConfirmImportChanged.add(handler);
	}

	boolean needsDecisions() {
		return materialResolution.needsDecisions() || typeResolution.needsDecisions();
	}

	void addConfirmListener(Consumer<ImportMaterialIdentityVm> listener) {
		this.confirmed.add(listener);
	}

	void addFailedToGetDataListener(Consumer<Void> listener) {
		this.failedToGetData.add(listener);
	}


	/**
	 * Walks every material entry, whether imported or reused, through the memoized conversion; the
	 * maps are keyed by EntityViewModel, which does not override equals, so each entry is
	 * converted once even when it is also reached as a mixture component.
	 */
	ChosenImports makeImportableEntities() throws CannotReuseEntityException {
		Map<IdentityResolutionViewModel<DeserializedMaterial>.EntityViewModel, Material> mappingMap = new HashMap<>();
		Map<IdentityResolutionViewModel<MaterialType>.EntityViewModel, MaterialType> mappingMapMatType= new HashMap<>();
		List<Material> matsToImport = new ArrayList<>();
		List<MaterialType> materialTypeList = new ArrayList<>();

		for (var entityVm : getMaterialResolution().entitiesToImport) {
			computeMaterialIfAbsent(entityVm, mappingMap, mappingMapMatType, matsToImport, materialTypeList);
		}

		IdentityHashMap<Material, DeserializedMaterial> sourceMaterials = new IdentityHashMap<>();

		// mappingMap also holds reused existing materials, so sourceMaterials covers them as well
		// as new ones, while matsToImport holds only new ones.
		for (var entry : mappingMap.entrySet()) {
			sourceMaterials.put(entry.getValue(), entry.getKey().entity);
		}

		return new ChosenImports(materialTypeList, matsToImport, sourceMaterials);
	}

	private Material convertToMaterial(IdentityResolutionViewModel<DeserializedMaterial>.EntityViewModel vm,
			Map<IdentityResolutionViewModel<DeserializedMaterial>.EntityViewModel, Material> mappingMap,
			Map<IdentityResolutionViewModel<MaterialType>.EntityViewModel, MaterialType> mappingMapMatType, List<Material> matsToImport,
			List<MaterialType> materialTypeList) throws CannotReuseEntityException {

		if (vm.shouldImport()) {
			Optional<Material> matA;
			Optional<Material> matB;
			// Mixture components are converted first through their own entries, so getVm throws
			// IllegalStateException when a component has no entry.
			if (vm.entity.kind().isMixture()) {
				final DeserializedMaterial desMatA = vm.entity.matA().get();
				final DeserializedMaterial desMatB = vm.entity.matB().get();
				final var desMatAViewModel = materialResolution.getVm(desMatA);
				final var desMatBViewModel = materialResolution.getVm(desMatB);
				matA = computeMaterialIfAbsent(desMatAViewModel, mappingMap, mappingMapMatType, matsToImport, materialTypeList);
				matB = computeMaterialIfAbsent(desMatBViewModel, mappingMap, mappingMapMatType, matsToImport, materialTypeList);
			} else {
				matA = Optional.empty();
				matB = Optional.empty();
			}

			final MaterialType mtype = vm.entity.makeMaterialType();
			final MaterialType materialType;
			if (!vm.entity.kind().isMixture()) {
				// The type entry must exist; it is seeded in make or added by the listener when a
				// material starts importing.
				final IdentityResolutionViewModel<MaterialType>.EntityViewModel matTypeViewModel = typeResolution
						.getVm(mtype);
				materialType = computeMaterialTypeIfAbsent(mappingMapMatType, matTypeViewModel, materialTypeList);

			} else {
				// A mixture gets its own fresh MaterialType, which is neither memoized nor added
				// to materialTypeList.
				materialType = new MaterialType();
				materialType.type = -1;
				materialType.kind = vm.entity.kind().getValue();
			}

			final Material finishedMaterial = vm.entity.deserializedToMaterial(matA, matB, materialType);
			// newKey is always present in this branch because shouldImport checked it.
			vm.newKey.ifPresent(name -> finishedMaterial.setName(name));
			// The recursion has already added the components, so each mixture lands after the
			// materials it references.
			matsToImport.add(finishedMaterial);
			return finishedMaterial;
		} else {
			final Optional<String> matAttrName = vm.entity.attributes().getString(Attrs.NAME);
			// Reached for entries set to reuse; if no material with that name exists now,
			// CannotReuseEntityException is thrown.
			final Material existing = DataAccess.getMaterial(matAttrName.get());
			if (existing == null) {
				throw new CannotReuseEntityException();
			}
			return existing;
		}
	}

	/**
	 * Memoizes by type entry, so materials sharing a type get the same MaterialType instance and
	 * that type is added to materialTypeList once.
	 */
	private MaterialType computeMaterialTypeIfAbsent(
			Map<IdentityResolutionViewModel<MaterialType>.EntityViewModel, MaterialType> mappingMapMatType,
			final IdentityResolutionViewModel<MaterialType>.EntityViewModel matTypeViewModel,
			List<MaterialType> materialTypeList) throws CannotReuseEntityException {
		final MaterialType materialType;
		if (mappingMapMatType.containsKey(matTypeViewModel)) {
			materialType = mappingMapMatType.get(matTypeViewModel);
		} else {
			materialType = convertToMaterialType(matTypeViewModel, materialTypeList);
			mappingMapMatType.put(matTypeViewModel, materialType);
		}
		return materialType;
	}

	private Optional<Material> computeMaterialIfAbsent(final IdentityResolutionViewModel<DeserializedMaterial>.EntityViewModel vm,
			final Map<IdentityResolutionViewModel<DeserializedMaterial>.EntityViewModel, Material> mappingMap,
			final Map<IdentityResolutionViewModel<MaterialType>.EntityViewModel, MaterialType> mappingMapMatType,
			final List<Material> materialList,
			final List<MaterialType> materialTypeList) throws CannotReuseEntityException {
		final Optional<Material> mat;
		if (mappingMap.containsKey(vm)) {
			mat = Optional.of(mappingMap.get(vm));
		} else {
			// The entry is recorded only after conversion finishes, so it is absent from the map
			// while its components are being converted.
			mat = Optional.of(convertToMaterial(vm, mappingMap, mappingMapMatType, materialList, materialTypeList));
			mappingMap.put(vm, mat.get());
		}
		return mat;
	}

	private MaterialType convertToMaterialType(final IdentityResolutionViewModel<MaterialType>.EntityViewModel vm,
			List<MaterialType> materialTypeList) throws CannotReuseEntityException {
		if (vm.shouldImport()) {
			// Imports a copy renamed to the chosen key, leaving the entity held by the view model
			// unchanged.
			final MaterialType type = vm.entity.copy();
			vm.newKey.ifPresent(name -> {
				type.name = name;
			});
			materialTypeList.add(type);
			return type;
		} else {
			final Optional<String> matAttrName = Optional.of(vm.entity.name);
			// A type set to reuse must still exist by name at conversion time, or
			// CannotReuseEntityException is thrown.
			final MaterialType existing = DataAccess.getMaterialType(matAttrName.get()).orElseThrow(CannotReuseEntityException::new);
			return existing;
		}
	}

	static class DataSetUnavailableException extends Exception {
		private static final long serialVersionUID = -7938157262177451439L;

		DataSetUnavailableException() {
			super();
		}

		DataSetUnavailableException(final String message, final Throwable cause) {
			super(message, cause);
		}

		DataSetUnavailableException(final String message) {
			super(message);
		}

		DataSetUnavailableException(final Throwable cause) {
			super(cause);
		}
	}

	static class CannotReuseEntityException extends Exception {
		private static final long serialVersionUID = 5954266527170318736L;

		CannotReuseEntityException() {
			super();
		}

		CannotReuseEntityException(final String message, final Throwable cause) {
			super(message, cause);
		}

		CannotReuseEntityException(final String message) {
			super(message);
		}

		CannotReuseEntityException(final Throwable cause) {
			super(cause);
		}
	}

	static class UserCanceledException extends Exception {
		private static final long serialVersionUID = -5711485853337233840L;

		UserCanceledException() {
			super();
		}

		UserCanceledException(final String message, final Throwable cause) {
			super(message, cause);
		}

		UserCanceledException(final String message) {
			super(message);
		}

		UserCanceledException(final Throwable cause) {
			super(cause);
		}
	}

	/**
	 * compareWithExisting classifies an entity against the database, keyIsAvailable validates
	 * chosen keys, and getKey supplies the key each import starts with.
	 */
	interface EntityAdapter<T> {
		ExistingEntityComparisonResult compareWithExisting(T entity) throws DataSetUnavailableException;
		boolean keyIsAvailable(String key) throws DataSetUnavailableException;
		String getKey(T entity);
	}

	@Override
	public ChildVmHandlerRegistrar childRegistrar() {
		return childVms.registrar();
	}

	@Override
	public ViewModelResult<NoData> viewModelResult() {
		return result;
	}

	@Override
	public Action closeAction() {
		// Wraps cancel with a property fixed at true.
		return new SimpleAction(new SimpleProperty<>(true), this::cancel);
	}
}
