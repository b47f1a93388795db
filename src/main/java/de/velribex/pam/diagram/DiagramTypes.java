/*
 * Lists the diagram kinds, each with a numeric index and a display name looked up from the default
 * Translation.
 */
package de.velribex.pam.diagram;

import de.velribex.pam.Translation;

public enum DiagramTypes {
    OTHER,
    RHEOLOGIE,
    RHEOLOGIEWITHTARGET,
    DENSIY,
    HEATCONDUCTIVITY,
    SPECIFICTERMALCAPACITY,
    ENTALPHY,
    PRESSURECONTROLLEDREHOLOGY,
    DENSITY_AT_PRESSURE;

    /**
     * Indices are not unique: both rheology variants give 1 and both density variants give 2, so
     * the index cannot tell those pairs apart; the switch has no default, so a new constant needs
     * a case here to compile.
     */
    public int getIndex() {
        return switch (this) {
            case OTHER -> 0;
            case RHEOLOGIE, RHEOLOGIEWITHTARGET -> 1;
            case DENSIY, DENSITY_AT_PRESSURE -> 2;
            case HEATCONDUCTIVITY -> 3;
            case SPECIFICTERMALCAPACITY -> 4;
            case ENTALPHY -> 5;
            case PRESSURECONTROLLEDREHOLOGY -> 6;
        };
    }

    /**
     * Each call fetches Translation.getDefault() again, so the name follows the current default
     * translation.
     */
    public String getName() {
        final var translation = Translation.getDefault();
        return switch (this) {
            case OTHER -> translation.getText("PrintDiagramMenuItem");
            case RHEOLOGIE -> translation.getText("Rheology");
            case RHEOLOGIEWITHTARGET -> translation.getText("RheologyWithTarget");
            case DENSIY -> translation.getText("Density");
            case HEATCONDUCTIVITY -> translation.getText("HeatConductivityTT");
            case SPECIFICTERMALCAPACITY -> translation.getText("SpezWaermekapazitaet");
            case ENTALPHY -> translation.getText("Enthalpy");
            case PRESSURECONTROLLEDREHOLOGY -> translation.getText("pressureControlledDensity");
            case DENSITY_AT_PRESSURE -> translation.getText("DensityAtPressure");

        };
    }
}
