package app.config

import firestore.query.ExprOptions
import firestore.query.StageBuilderCallback
import proto.PipelineStage
import proto.PutOptionsStage
import refs.ActivityRef
import values.ValueList

/**
 * Creates and returns a `Stage` object with the provided name, arguments and options.
 *
 * Each option is put into the stage builder as a key-value pair.
 *
 * @param name The name of the stage.
 * @param args The arguments for the stage.
 * @param options The options for the stage, represented as an [ExprOptions] object.
 * @return A new `Stage` object with the provided name, arguments, and options.
 */
fun createPipelineStage(
    name: String,
    args: ValueList,
    options: ExprOptions,
    userDataReader: ActivityRef
): PipelineStage {
    val stageBuilder = PipelineStage.newBuilder()
    stageBuilder.d()
    PipelineStage.setName(stageBuilder.b as PipelineStage, name)
    // Arguments are added in list order, which fixes their position in the stage.
    for (arg in args) {
        stageBuilder.d()
        PipelineStage.addArgs(stageBuilder.b as PipelineStage, arg)
    }
    // Each option is put through the builder's putOptions method, as named by the descriptor
    // string.
    options.forEach(
        StageBuilderCallback(
            stageBuilder,
            PutOptionsStage::class.java,
            "putOptions(Ljava/lang/String;Lcom/google/firestore/v1/Value;)Lcom/google/firestore/v1/Pipeline\$Stage\$Builder;",
            2
        )
    )
    // The stage is built only after the name, arguments and options are all set.
    return stageBuilder.b() as PipelineStage
}
