package one.wabbit.japanese

// `phase` records how long each loading step took since `started`.
internal fun StudyViewModel.loadCatalogAndCardKeys(started: Long, phase: (Long, String) -> Unit) {
  // Both steps read `corpus`, so it must be loaded before this runs.
  catalog = KnowledgeCatalog.of(corpus)
  // Each phase is measured from the same `started`, so timings add up over the steps.
  phase(started, "catalog")
  cardItems = KnowledgeHistory.cardKeys(corpus)
  phase(started, "card keys")
}
