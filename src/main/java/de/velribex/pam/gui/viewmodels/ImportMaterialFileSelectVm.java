/*
 * Backs a modal dialog in which the user picks an import file path and a character set. The view
 * writes the path and the selected charset index into the two writable properties and then
 * triggers okAction or cancelAction. ok turns these values into ImportParameters and completes the
 * result with them. cancel, which also serves as the close action, completes the result with an
 * empty Optional. The dialog has no child view models.
 */
package de.velribex.pam.gui.viewmodels;

import de.velribex.pam.Utils;
import de.velribex.pam.gui.viewmodels.tooling.Action;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels;
import de.velribex.pam.gui.viewmodels.tooling.DialogViewModel;
import de.velribex.pam.gui.viewmodels.tooling.ModalViewModel;
import de.velribex.pam.gui.viewmodels.tooling.SimpleAction;
import de.velribex.pam.gui.viewmodels.tooling.SimpleProperty;
import de.velribex.pam.gui.viewmodels.tooling.WritableProperty;
import de.velribex.pam.io.importing.ImportFormat;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class ImportMaterialFileSelectVm implements DialogViewModel<Optional<ImportFormat.ImportParameters>> {

	public static final ChildViewModels.ChildVmCategories CHILD_CATEGORIES = ChildViewModels.NO_CHILDREN.categories();
	private static final Logger LOGGER = Utils.getLogger(ImportMaterialFileSelectVm.class);

	/**
	 * Wraps a charset so that the view can show its display name while ok reads the wrapped
	 * charset by list index.
	 */
	public static class CharsetVm {
		private final Charset charset;

		CharsetVm(Charset charset) {
			this.charset = charset;
		}

		public String getName() {
			return this.charset.displayName();
		}
	}

	public class ImportMaterialFileSelectionException extends Exception {

		ImportMaterialFileSelectionException() {
			super();
		}

		ImportMaterialFileSelectionException(String msg) {
			super(msg);
		}

		ImportMaterialFileSelectionException(Throwable cause) {
			super(cause);
		}

		ImportMaterialFileSelectionException(String message, Throwable cause) {
			super(message, cause);
		}

	}

	private final ModalViewModel.ViewModelResult<Optional<ImportFormat.ImportParameters>> result = new ModalViewModel.ViewModelResult<>();
	private final SimpleProperty<String> filePath = new SimpleProperty<>("");

	/**
	 * Both actions are built with an enabled property of true that is never handed out, so they
	 * stay enabled.
	 */
	private final Action okAction = new SimpleAction(new SimpleProperty<>(true), this::ok);
	private final Action cancelAction = new SimpleAction(new SimpleProperty<>(true), this::cancel);

	private final List<CharsetVm> availableCharsets;
	/**
	 * Index 0 is the native encoding, so the default selection picks it.
	 */
	private final SimpleProperty<Integer> selectedCharsetIndex = new SimpleProperty<>(0);

	/**
	 * The native encoding is put first. distinct drops its second occurrence when it is also among
	 * the available charsets, so each charset appears once. The list is built again for each new
	 * dialog.
	 */
	public ImportMaterialFileSelectVm() {
		// TODO: Cache charsets?
		availableCharsets = Stream.concat(Stream.of(Utils.NATIVE_ENCODING),
				Charset.availableCharsets().values().stream())
				.distinct().map(CharsetVm::new).toList();
	}

	private void ok() {
		var path = Path.of(this.filePath.get());
		int charsetIndex = this.selectedCharsetIndex.get();
		final Charset charset;
		// An index outside the list, such as -1 or a value equal to the list size, is logged and
		// replaced by the native encoding instead of failing.
		if (charsetIndex >= 0 && charsetIndex < availableCharsets.size()) {
			charset = availableCharsets.get(charsetIndex).charset;
		} else {
			LOGGER.log(Level.WARNING, "View assigned invalid charset index {0}", charsetIndex);
			charset = Utils.NATIVE_ENCODING;
		}
		var parameters = new ImportFormat.ImportParameters(path, charset);
		// The parent receives this completed value as the return value of its showAndAwait call.
		this.result.complete(Optional.of(parameters));
	}

	private void cancel() {
		this.result.complete(Optional.empty());
	}

	@Override
	public ModalViewModel.ViewModelResult<Optional<ImportFormat.ImportParameters>> viewModelResult() {
		return this.result;
	}

	@Override
	public ChildViewModels.ChildVmHandlerRegistrar childRegistrar() {
		return ChildViewModels.NO_CHILDREN.registrar();
	}

	/**
	 * Closing the window counts as cancelling, so the parent gets an empty Optional.
	 */
	@Override
	public Action closeAction() {
		return this.cancelAction;
	}

	public Action okAction() {
		return this.okAction;
	}

	public Action cancelAction() {
		return this.cancelAction;
	}

	public List<CharsetVm> availableCharsets() {
		return this.availableCharsets;
	}

	public WritableProperty<String> filePath() {
		return this.filePath;
	}

	public WritableProperty<Integer> selectedCharsetIndex() {
		return this.selectedCharsetIndex;
	}
}
