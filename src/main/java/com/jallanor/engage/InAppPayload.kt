package com.jallanor.engage

/** One campaign handed to the host: [content] for its UI, [cepContext] for the CEP that sent it. */
data class InAppPayload(
    val id: String,
    val content: Map<String, Any?>,
    val cepContext: Map<String, Any?>,
)
