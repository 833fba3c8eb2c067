package tech.ralrirel.android.contracts.methodDefinition
