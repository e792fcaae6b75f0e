/*
 * Names the row fields that an inspection standard or an inspection item fills in. The fill
 * helpers read every target key from here, and the bill helper uses the full list to tell standard
 * fields from extra ones. The clearOld flag decides whether a row that gets a new item from F7
 * first loses the values of the old item.
 */
package kd.qmc.qcbd.common.model;

import java.util.Arrays;
import java.util.List;

/**
 * 检验项目行字段模型：检验项目行上由检验标准、检验项目带出的字段标识
 */
public class InspectProjModel {

    /** 行换了检验项目时，是否清空原项目带出的标准值 */
    private final boolean clearOld;

    private final String checkItems = "checkitems";
    private final String checkMethod = "checkmethod";
    private final String checkBasis = "checkbasis";
    private final String checkInstruct = "checkinstruct";
    private final String checkFreq = "checkfreq";
    private final String normType = "normtype";
    private final String matchFlag = "matchflag";
    private final String specValue = "specvalue";
    private final String topValue = "topvalue";
    private final String downValue = "downvalue";
    /**
     * The only field that can change, so forms whose rows name the unit differently can call
     * setUnitField before filling.
     */
    private String unitField = "unit";
    private final String stdEntryId = "stdentryid";

    /**
     * @param clearOld true：F7换检验项目的行先清空依据、仪器、频率、匹配标志、标准值、上下限和标准分录ID
     */
    public InspectProjModel(boolean clearOld) {
        // Fixed for the life of the model and read by InspectStdHelper before it overwrites a
        // reused row.
        this.clearOld = clearOld;
    }

    public boolean isClearOld() {
        return clearOld;
    }

    public void setUnitField(String unitField) {
        this.unitField = unitField;
    }

    public String getCheckItems() {
        return checkItems;
    }

    public String getCheckMethod() {
        return checkMethod;
    }

    public String getCheckBasis() {
        return checkBasis;
    }

    public String getCheckInstruct() {
        return checkInstruct;
    }

    public String getCheckFreq() {
        return checkFreq;
    }

    public String getNormType() {
        return normType;
    }

    public String getMatchFlag() {
        return matchFlag;
    }

    public String getSpecValue() {
        return specValue;
    }

    public String getTopValue() {
        return topValue;
    }

    public String getDownValue() {
        return downValue;
    }

    public String getUnitField() {
        return unitField;
    }

    public String getStdEntryId() {
        return stdEntryId;
    }

    /** 模型中的全部字段标识 */
    public List<String> getFields() {
        // Returns all twelve keys with the current unit field. The list comes from Arrays.asList,
        // so it is fixed-size.
        return Arrays.asList(checkItems, checkMethod, checkBasis, checkInstruct, checkFreq, normType, matchFlag,
                specValue, topValue, downValue, unitField, stdEntryId);
    }
}
