/*
 * A node of a device parameter tree parsed from JSON: an entry holds either a single value or, as
 * a category, children under key O. Raw integers carry a decimal precision, so the BigDecimal
 * views turn values, limits and enumerations into decimals. The visibility field packs read and
 * write rights and password levels into bits. Equality and hashing use only the id.
 */
package it.galsanor.beans;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import it.galsanor.managers.EnumerationsManager;
import it.galsanor.managers.MUManager;
import it.galsanor.managers.ServiceManager;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

public class JSEntry
{
    /**
     * Primitive fields fall back to 0 when their key is missing from the JSON; boxed ones stay
     * null.
     */
    @SerializedName("ID")
    private int id;

    @SerializedName("T")
    private int type;

    @SerializedName("V")
    private int value;

    @SerializedName("TV")
    private Integer typeVal;

    @SerializedName("DT")
    private String dateTime;

    @SerializedName("SD")
    private String shortDesc;

    @SerializedName("D")
    private int desc;

    @SerializedName("MX")
    private int maxValue;

    @SerializedName("MI")
    private int minValue;

    @SerializedName("P")
    private int precision;

    @SerializedName("MU")
    private int mesurmentUnit;

    @SerializedName("A")
    private int visibility;

    @SerializedName("O")
    private List<JSEntry> entryList;

    @SerializedName("E")
    private Integer enumeration;

    @SerializedName("TR")
    private Integer samplingType;

    @SerializedName("AL")
    private Integer alarm;

    @SerializedName("HA")
    private Integer samplingTypeHACCP;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public int getDesc() {
        return desc;
    }

    public void setDesc(int desc) {
        this.desc = desc;
    }

    public int getMinValue() {
        return minValue;
    }

    public BigDecimal getMinValueWithPrecision() {
        // Scales the raw integer down by precision digits: minValue -25 with precision 1 gives
        // -2.5.
        return BigDecimal.valueOf(minValue, precision);
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public BigDecimal getMaxValueWithPrecision() {
        return BigDecimal.valueOf(maxValue, precision);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getMesurmentUnit() {
        return mesurmentUnit;
    }

    public String getMesurmentUnitDecoded(final Context context, final boolean selectItemRoot) {
        // With selectItemRoot true no lookup is made and an empty string is returned.
        return selectItemRoot ? "" : MUManager.getInstance(context).getMU(this);
    }

    public void setMesurmentUnit(int mesurmentUnit)
    {
        this.mesurmentUnit = mesurmentUnit;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public List<JSEntry> getEntryList() {
        return entryList;
    }

    /**
     * Removes from the stored list itself every child whose decoded value EnumerationsManager
     * reports as hidden, then returns that same list, so getEntryList also lacks those children
     * afterwards. A null list is returned as null; a child whose lookup throws is logged and kept.
     */
    public List<JSEntry> getEntryListEmptyExcluded(final Context context)
    {
        if (entryList != null)
        {
            for (Iterator<JSEntry> e = entryList.iterator(); e.hasNext();)
            {
                try
                {
                    JSEntry entry = e.next();
                    boolean isHidden = EnumerationsManager.getInstance(context)
                            .isHidden(ServiceManager.getEntryItemValue(context, entry).getRight());
                    if (isHidden)
                    {
                        // Removal goes through the iterator because removing through the list
                        // during the loop would break the iteration.
                        e.remove();
                    }
                }
                catch (Exception err)
                {
                    Log.e(JSEntry.class.getName(), "getEntryListEmptyExcluded", err);
                }
            }
        }
        return entryList;
    }

    public void setEntryList(List<JSEntry> entryList) {
        this.entryList = entryList;
    }

    public Integer getEnumeration() {
        return enumeration;
    }

    public void setEnumeration(Integer enumeration) {
        this.enumeration = enumeration;
    }

    public boolean canRead()
    {
        // Bit 0 grants read and bit 1 grants write. Example: visibility 79, binary 1001111, can
        // both read and write.
        return (visibility & 1) > 0;
    }

    public boolean canWrite()
    {
        return (visibility & 2) > 0;
    }

    /**
     * For visibility 79, shifting right by 2 gives 19 and masking with 3 leaves level 3.
     */
    public int getCurrentPwdLeve()
    {
        //bit 3 e 4
        return (visibility >> 2) & 3;
    }

    /**
     * For visibility 79, shifting right by 5 gives 2 and masking with 3 keeps level 2.
     */
    public int getMaxPwdLeve()
    {
        //bit 6 e 7
        return (visibility >> 5) & 3;
    }

    public BigDecimal getValueWithPrecision()
    {
        // Example: value 235 with precision 1 reads as 23.5.
        return BigDecimal.valueOf(value, precision);
    }

    public BigDecimal getEnumerationWithPrecision()
    {
        // Unboxes enumeration, so call it only when isEnumeration() is true; a null enumeration
        // throws NullPointerException.
        return BigDecimal.valueOf(enumeration, precision);
    }

    public void setValueWithPrecision(BigDecimal newValueBig)
    {
        // Inverse of getValueWithPrecision: 23.50 stores value 2350 and precision 2. Precision is
        // overwritten too, so min and max are then read with the new scale; an unscaled value
        // beyond int range keeps only its low 32 bits.
        value = newValueBig.unscaledValue().intValue();
        precision = newValueBig.scale();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JSEntry jsEntry = (JSEntry) o;

        // Only id is compared, so entries with different values but the same id are equal;
        // hashCode returning id keeps sets and maps consistent with this.
        return id == jsEntry.id;

    }

    @Override
    public int hashCode()
    {
        return id;
    }

    public boolean isSingleEntity()
    {
        // Types other than 0 and 1 count as neither single entities nor categories.
        return type == 0;
    }

    public boolean isCategory()
    {
        return type == 1;
    }

    public boolean isEnumeration()
    {
        return enumeration != null;
    }

    public String toJson()
    {
        return new Gson().toJson(this);
    }

    public Integer getSamplingType() {
        return samplingType;
    }

    public void setSamplingType(Integer samplingType) {
        this.samplingType = samplingType;
    }

    public Integer getAlarm() {
        return alarm;
    }

    public void setAlarm(Integer alarm) {
        this.alarm = alarm;
    }

    public Integer getTypeVal() {
        return typeVal;
    }

    public void setTypeVal(Integer typeVal) {
        this.typeVal = typeVal;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public Integer getSamplingTypeHACCP() {
        return samplingTypeHACCP;
    }

    public void setSamplingTypeHACCP(Integer samplingTypeHACCP) {
        this.samplingTypeHACCP = samplingTypeHACCP;
    }

    @Override
    public String toString() {
        // Includes the child list, so children are printed recursively.
        return "JSEntry{" +
                "id=" + id +
                ", type=" + type +
                ", value=" + value +
                ", shortDesc='" + shortDesc + '\'' +
                ", desc=" + desc +
                ", minValue=" + minValue +
                ", maxValue=" + maxValue +
                ", precision=" + precision +
                ", mesurmentUnit=" + mesurmentUnit +
                ", visibility=" + visibility +
                ", enumeration=" + enumeration +
                ", samplingType=" + samplingType +
                ", alarm=" + alarm +
                ", samplingTypeHACCP=" + samplingTypeHACCP +
                ", typeVal=" + typeVal +
                ", dateTime='" + dateTime + '\'' +
                ", entryList=" + entryList +
                '}';
    }
}
