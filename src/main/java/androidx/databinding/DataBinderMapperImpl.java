/*
 * Registers the app module's generated mapper, so bindings for the app's layouts resolve through
 * this merged mapper.
 */
package androidx.databinding;

/**
 * The mapper DataBindingUtil instantiates (databinding-runtime looks this class up by name; the
 * Gradle plugin would generate it). Merges the app module's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.zenvira.whitenoise.baby.DataBinderMapperImpl());
  }
}
