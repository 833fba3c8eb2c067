/*
 * Builds one fixed lookup table from each supported HealthDataType to a HealthDataTypeBinding,
 * which holds the Health Connect record class to read, the read permission that must be granted
 * first, and the unit label for the values. The table is filled once, in the static initializer,
 * when the class is first loaded. Callers only read the static field. A HealthDataType with no
 * entry gets null from Map.get, so callers must handle types the table does not list.
 */
package tech.ralrirel.android.health.internal;

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord;
import androidx.health.connect.client.records.BodyFatRecord;
import androidx.health.connect.client.records.BodyTemperatureRecord;
import androidx.health.connect.client.records.DistanceRecord;
import androidx.health.connect.client.records.FloorsClimbedRecord;
import androidx.health.connect.client.records.HeartRateRecord;
import androidx.health.connect.client.records.HeightRecord;
import androidx.health.connect.client.records.OxygenSaturationRecord;
import androidx.health.connect.client.records.RespiratoryRateRecord;
import androidx.health.connect.client.records.RestingHeartRateRecord;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.WeightRecord;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Reflection;

import tech.ralrirel.android.health.HealthDataType;

/**
 * Abstract and without instance members, so it is used only through its static field.
 */
public abstract class HealthDataTypeRegistry {
  /**
   * Record class, read permission and unit for each supported health data type.
   */
  public static final Map<HealthDataType, HealthDataTypeBinding> recordTypes;

  static {
    // Kotlin's mapOf keeps insertion order, so iterating the table yields types in the order
    // written here. If a key were repeated, the later pair would silently replace the earlier one,
    // so each HealthDataType must appear once. Reflection.getOrCreateKotlinClass turns each Java
    // record class into the KClass form that Kotlin APIs take. The unit strings are labels only
    // and drive no conversion. Steps and floors are counts, distance and height share "m", both
    // heart rates use "bpm", and oxygen saturation and body fat use "0..1" to mark a fraction, so
    // a 97% reading is 0.97.
    recordTypes =
      MapsKt.mapOf(
        TuplesKt.to(
          HealthDataType.steps,
          new HealthDataTypeBinding(
            Reflection.getOrCreateKotlinClass(StepsRecord.class),
            "android.permission.health.READ_STEPS",
            "count"
          )
        ),
        TuplesKt.to(
          HealthDataType.distance,
          new HealthDataTypeBinding(
            Reflection.getOrCreateKotlinClass(DistanceRecord.class),
            "android.permission.health.READ_DISTANCE",
            "m"
          )
        ),
        TuplesKt.to(
          HealthDataType.floorsClimbed,
          new HealthDataTypeBinding(
            Reflection.getOrCreateKotlinClass(FloorsClimbedRecord.class),
            "android.permission.health.READ_FLOORS_CLIMBED",
            "count"
          )
        ),
        TuplesKt.to(
          HealthDataType.activeEnergyBurned,
          new HealthDataTypeBinding(
            Reflection.getOrCreateKotlinClass(ActiveCaloriesBurnedRecord.class),
            "android.permission.health.READ_ACTIVE_CALORIES_BURNED",
            "kcal"
          )
        ),
        TuplesKt.to(
          HealthDataType.heartRate,
          new HealthDataTypeBinding(
            Reflection.getOrCreateKotlinClass(HeartRateRecord.class),
            "android.permission.health.READ_HEART_RATE",
            "bpm"
          )
        ),
        TuplesKt.to(
          HealthDataType.restingHeartRate,
          new HealthDataTypeBinding(
            Reflection.getOrCreateKotlinClass(RestingHeartRateRecord.class),
            "android.permission.health.READ_RESTING_HEART_RATE",
            "bpm"
          )
        ),
        TuplesKt.to(
          HealthDataType.oxygenSaturation,
          new HealthDataTypeBinding(
            Reflection.getOrCreateKotlinClass(OxygenSaturationRecord.class),
            "android.permission.health.READ_OXYGEN_SATURATION",
            "0..1"
          )
        ),
        TuplesKt.to(
          HealthDataType.respiratoryRate,
          new HealthDataTypeBinding(
            Reflection.getOrCreateKotlinClass(RespiratoryRateRecord.class),
            "android.permission.health.READ_RESPIRATORY_RATE",
            "breaths/min"
          )
        ),
        TuplesKt.to(
          HealthDataType.bodyTemperature,
          new HealthDataTypeBinding(
            Reflection.getOrCreateKotlinClass(BodyTemperatureRecord.class),
            "android.permission.health.READ_BODY_TEMPERATURE",
            "°C"
          )
        ),
        TuplesKt.to(
          HealthDataType.weight,
          new HealthDataTypeBinding(
            Reflection.getOrCreateKotlinClass(WeightRecord.class),
            "android.permission.health.READ_WEIGHT",
            "kg"
          )
        ),
        TuplesKt.to(
          HealthDataType.height,
          new HealthDataTypeBinding(
            Reflection.getOrCreateKotlinClass(HeightRecord.class),
            "android.permission.health.READ_HEIGHT",
            "m"
          )
        ),
        TuplesKt.to(
          HealthDataType.bodyFat,
          new HealthDataTypeBinding(
            Reflection.getOrCreateKotlinClass(BodyFatRecord.class),
            "android.permission.health.READ_BODY_FAT",
            "0..1"
          )
        )
      );
  }
}
