package de.velribex.pam.gui;

import de.velribex.pam.Translation;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.BuiltInMeasurementType;
import de.velribex.pam.model.BuiltInMeasurementType.MeasurementTypes;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributeKey.DoubleAttributeKey;
import de.velribex.pam.model.MaterialType;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.Mixture;
import de.velribex.pam.model.Molekuelstruktur;
import de.velribex.pam.model.ResultTripel;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shared test data, saved on the connected database as MaterialDataDialog saves (on the event
 * thread: DataAccess shares one statement). Example:
 * {@code savePlastic("PP 1", "PP", Map.of(Attrs.DICHTE, 0.9), series(VISKOSITAET, viscosityPoints()))}.
 */
public final class TestMaterials {

	private TestMaterials() {
	}

	/** Saves a semicrystalline plastic of the type (created if missing); returns it as read back. */
	public static Material savePlastic(String name, String typeName, Map<DoubleAttributeKey<?>, Double> values,
			Measurement... series) throws Exception {
		return PamTestSupport.onEdt(() -> {
			Material mat = new Material(Kind.PLASTIC, DataAccess.getMaterialAttributes());
			mat.typeRef = DataAccess.getMaterialType(typeName).filter(t -> t.getKind() == Kind.PLASTIC)
					.orElseGet(() -> new MaterialType(typeName, Kind.PLASTIC.getValue(), Molekuelstruktur.TEILKRISTALLIN.getValue()));
			mat.setName(name);
			mat.setString(Attrs.TYPE_NAME, typeName);
			mat.setString(Attrs.PRODUCER, "Test producer");
			mat.setString(Attrs.EDITOR, "tester");
			// GeneralDataPanel sets the creation date from its date picker; the database sets the change date.
			mat.setDateTime(Attrs.DATE_CREATED, LocalDateTime.now());
			mat.setEnum(Attrs.MOLEKUELSTRUKTUR, Molekuelstruktur.TEILKRISTALLIN);
			values.forEach(mat::setDouble);
			mat.checkData();
			mat.measurementRefs = series;
			DataAccess.updateMaterial(mat);
			return DataAccess.getMaterial(mat.id);
		});
	}

	/** Saves a filler of the type Talc with these values. */
	public static Material saveFiller(String name, Map<DoubleAttributeKey<?>, Double> values) throws Exception {
		return PamTestSupport.onEdt(() -> {
			Material mat = new Material(Kind.FILLER, DataAccess.getMaterialAttributes());
			mat.typeRef = new MaterialType("Talc", Kind.FILLER.getValue(), Molekuelstruktur.AMORPH.getValue());
			mat.setName(name);
			mat.setString(Attrs.EDITOR, "tester");
			mat.setDateTime(Attrs.DATE_CREATED, LocalDateTime.now());
			values.forEach(mat::setDouble);
			mat.measurementRefs = new Measurement[0];
			DataAccess.updateMaterial(mat);
			return DataAccess.getMaterial(mat.id);
		});
	}

	/** Saves a mixture of two saved materials, 30 % A, created on 2 Jan 2020. */
	public static Mixture saveMixture(String name, Kind kind, Material a, Material b,
			Map<DoubleAttributeKey<?>, Double> values) throws Exception {
		return PamTestSupport.onEdt(() -> {
			Mixture mix = new Mixture(kind, DataAccess.getMaterialAttributes());
			mix.typeRef = new MaterialType("???", kind.getValue(), Molekuelstruktur.AMORPH.getValue());
			mix.setName(name);
			mix.setString(Attrs.EDITOR, "tester");
			mix.setDateTime(Attrs.DATE_CREATED, LocalDateTime.of(2020, 1, 2, 0, 0));
			mix.matARef = a;
			mix.matBRef = b;
			mix.setDouble(Attrs.WEIGHT_PROP_A, 30);
			mix.setDouble(Attrs.WEIGHT_PROP_B, 70);
			values.forEach(mix::setDouble);
			mix.measurementRefs = new Measurement[0];
			DataAccess.updateMaterial(mix);
			return (Mixture) DataAccess.getMaterial(mix.id);
		});
	}

	/** Adds series to a saved material, as MeasurementDialog does for a new one. */
	public static void addSeries(Material mat, Measurement... series) throws Exception {
		PamTestSupport.onEdt(() -> {
			for (Measurement m : series) {
				m.materialId = mat.id;
				DataAccess.insertMeasurement(m, true);
			}
			return null;
		});
	}

	/**
	 * A series of a built-in type; points are {T, shear rate or p, value} for the triple types
	 * (viscosity, density, specific volume), {T, value} for the pair types.
	 */
	public static Measurement series(MeasurementTypes type, double[]... points) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		Measurement m = new BuiltInMeasurementType(type, Translation.getDefault()).mergeIntoFatMeasurement(0, 0, "tester", now, now, "");
		m.resTripelRefs = new ResultTripel[points.length];
		for (int i = 0; i < points.length; i++) {
			double[] p = points[i];
			m.resTripelRefs[i] = p.length == 3 ? new ResultTripel(p[0], p[1], p[2]) : new ResultTripel(p[0], p[1]);
		}
		return m;
	}

	/** Carreau-like viscosity [Pa s] at shear rates 1 to 10^4 1/s at 200, 220 and 240 °C. */
	public static double[][] viscosityPoints() {
		List<double[]> points = new ArrayList<>();
		for (double t = 200; t <= 240; t += 20) {
			double shift = Math.exp(-0.04 * (t - 220));
			for (double rate = 1; rate <= 10000; rate *= 10) {
				points.add(new double[] {t, rate, 2000 * shift / Math.pow(1 + 0.05 * shift * rate, 0.7)});
			}
		}
		return points.toArray(double[][]::new);
	}

	/** Tait-like specific volume [cm³/g] at 0, 500 and 1000 bar from 20 to 260 °C. */
	public static double[][] pvtPoints() {
		List<double[]> points = new ArrayList<>();
		for (double p = 0; p <= 1000; p += 500) {
			for (double t = 20; t <= 260; t += 40) {
				double v0 = t < 160 ? 1.10 + 0.0006 * t : 1.16 + 0.0009 * t;
				points.add(new double[] {t, p, v0 * (1 - 0.0894 * Math.log(1 + p / 1800))});
			}
		}
		return points.toArray(double[][]::new);
	}

	/** {temperature, value} pairs from 20 to 260 °C, linear in temperature (conductivity, capacity). */
	public static double[][] linearPairs(double at20, double slope) {
		List<double[]> points = new ArrayList<>();
		for (double t = 20; t <= 260; t += 40) {
			points.add(new double[] {t, at20 + slope * (t - 20)});
		}
		return points.toArray(double[][]::new);
	}
}
