package io.lanvira.di

import me.tatarka.inject.annotations.Scope

/** One instance per SDK component, that is per app. The component itself carries this scope. */
@Scope
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
annotation class KmpAppScope
