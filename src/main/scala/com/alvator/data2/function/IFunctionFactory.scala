package com.alvator.data2.function

/** Functions available to data-source scripts (registered by the rml-engine). */
trait IFunctionFactory

class LocalFunctionFactory extends IFunctionFactory
