/*
 * Collects the structure step builders in one list, derives this category's definition from their
 * step types, and registers each builder with the shared step registry.
 */
package ambience.etl.structure

import ambience.etl.{Builder, ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}

object StructureCategory extends ETLNodeCategory {

  /**
   * Built on first access; its order fixes the order of step types listed in the category
   * definition.
   */
  lazy val all: List[Builder] = List(
    AddFields,
    AddFieldsField,
    AdjacentNext,
    AdjacentPrevious,
    ChainArray,
    ChainCall,
    ChainCallDistinct,
    ChainCallField,
    ChainCallGroup,
    ChainConcat,
    ChainIf,
    ChainIfElse,
    ChainLock,
    ChainOnStart,
    ChooseFirst,
    CollectToArray,
    Copy,
    CopyField,
    Count,
    CountWindow,
    DateExtractor,
    Discard,
    DiscardRegEx,
    DoChainWhile,
    Drop,
    DropAll,
    FlatConcat,
    FlattenSubDocument,
    FunctionCall,
    FunctionSignature,
    IdleJsonRecord,
    Merge,
    MergeSubDocuments,
    MultiTypeConversionStep,
    PivotFields,
    RegExTypeConversionStep,
    Rename,
    Restructure,
    Retain,
    RetainRegEx,
    RunJob,
    SmallSort,
    SubstituteI18N,
    SumWindow,
    Take,
    TakeLast,
    TranslateI18N,
    TypeConversionStep,
    UUIDGenerator
  )

  lazy val definition: ETLStepCategory =
    // Step types keep the order of all, one per builder.
    ETLStepCategory("Category.structure", all.map(_.stepType))

  def register(): Unit = {
    // Registers every builder listed above, one call each.
    all.foreach(StepBuilderRegistry.register)
  }

}
