// Stands in for the report engine's property list (com.alvator.property): only registered by the rml-engine.
package com.alvator.property

trait IMasterPropertyList
