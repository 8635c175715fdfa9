/*
 * Starts the components listed in querycache.xconf, takes the query cache named "article" from the
 * QueryCacheManager, and prints the results of one SQL query after each change to the articles.
 * The manager is disposed at the end, which disposes its components in the reverse order of their
 * creation.
 */
package com.fenteza.query.example;

import com.fenteza.component.util.FentezaComponentManager;
import com.fenteza.query.QueryCache;
import com.fenteza.query.QueryCacheManager;

/**
 * Creates a few articles, queries those of kind 1 by hits, then updates one out of the result
 * and creates one into it, printing the cached result after each step.
 */
public class QueryCacheExample {

	/**
	 * Selects the kind-1 articles, most hits first, with ties broken by title.
	 */
	public static final String SQL = "select * from article where kind = 1 order by hits desc, title";

	public static void main(String[] args) throws Exception {
		FentezaComponentManager manager = new FentezaComponentManager("examples/querycache/querycache.xconf");
		manager.initialize();
		QueryCache cache = ((QueryCacheManager)manager.lookup(QueryCacheManager.ROLE)).getQueryCache("article");

		// By the SQL's ordering, the kind-1 rows rank beta (30), delta (20), alpha (10), epsilon
		// (5); gamma is kind 2 and is left out.
		Article[] articles = {
			create("alpha", 1, 10), create("beta", 1, 30), create("gamma", 2, 50),
			create("delta", 1, 20), create("epsilon", 1, 5) };
		System.out.println("created: 5 articles, alpha beta delta epsilon of kind 1");
		System.out.println("query [" + SQL + "], rows 0-2: " + cache.query(SQL, 0, 3));

		// Moving beta to kind 2 drops it from the query's rows, leaving delta, alpha, epsilon.
		articles[1].setKind(2);
		articles[1].save();
		System.out.println("beta moved to kind 2, rows 0-2: " + cache.query(SQL, 0, 3));

		// zeta's 25 hits rank it first among kind 1: zeta, delta, alpha, epsilon.
		create("zeta", 1, 25);
		System.out.println("zeta created with kind 1, rows 0-2: " + cache.query(SQL, 0, 3));
		System.out.println("all " + cache.queryTotalSize(SQL) + " rows: " + cache.query(SQL, 0, 10));
		System.out.println(cache.dumpInfo());
		manager.dispose();
	}

	/**
	 * Each article is saved as soon as its fields are set.
	 */
	private static Article create(String title, int kind, int hits) {
		Article article = new Article();
		article.setTitle(title);
		article.setKind(kind);
		article.setHits(hits);
		article.save();
		return article;
	}
}
