/*
 * Holds storage, memory, processor count and node count as one immutable value, with a binary
 * stream form, an XContent form and value equality. writeTo and the stream constructor must keep
 * the same field order (storage, memory, processors, node count), or reads will misalign. equals
 * and hashCode cover all four fields, so two envelopes with equal amounts compare equal whatever
 * their identity.
 */
package io.obronor.autoscale.capacity;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.common.unit.ByteSizeValue;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Objects;

/**
 * Immutable resource envelope used by the autoscaling SPI: a bundle of storage, memory,
 * processors and node count.
 */
public class AutoscaleResources implements Writeable, ToXContentObject {

	/** The zero value. */
	public static final AutoscaleResources ZERO = new AutoscaleResources(ByteSizeValue.ZERO, ByteSizeValue.ZERO, 0f, 0);

	private final ByteSizeValue storage;
	private final ByteSizeValue memory;
	private final float processors;
	private final int nodeCount;

	public AutoscaleResources(ByteSizeValue storage, ByteSizeValue memory, float processors, int nodeCount) {
		this.storage = Objects.requireNonNull(storage);
		this.memory = Objects.requireNonNull(memory);
		this.processors = processors;
		this.nodeCount = nodeCount;
	}

	public AutoscaleResources(StreamInput in) throws IOException {
		this.storage = new ByteSizeValue(in);
		this.memory = new ByteSizeValue(in);
		this.processors = in.readFloat();
		// The node count uses the variable-length int encoding on both sides, so readVInt and
		// writeVInt must stay paired.
		this.nodeCount = in.readVInt();
	}

	@Override
	public void writeTo(StreamOutput out) throws IOException {
		storage.writeTo(out);
		memory.writeTo(out);
		out.writeFloat(processors);
		out.writeVInt(nodeCount);
	}

	@Override
	public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
		builder.startObject();
		// Each size is written twice, as readable text and as a raw byte count under its _bytes
		// key.
		builder.field("storage", storage.toString());
		builder.field("storage_bytes", storage.getBytes());
		builder.field("memory", memory.toString());
		builder.field("memory_bytes", memory.getBytes());
		builder.field("processors", processors);
		builder.field("node_count", nodeCount);
		builder.endObject();
		return builder;
	}

	public ByteSizeValue storage() { return storage; }

	public ByteSizeValue memory() { return memory; }

	public float processors() { return processors; }

	public int nodeCount() { return nodeCount; }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		AutoscaleResources that = (AutoscaleResources) o;
		// Float.compare treats NaN as equal to itself and 0.0f as different from -0.0f, unlike ==.
		// This keeps equals consistent with hashCode, which hashes the boxed Float.
		return Float.compare(that.processors, processors) == 0
				&& nodeCount == that.nodeCount
				&& storage.equals(that.storage)
				&& memory.equals(that.memory);
	}

	@Override
	public int hashCode() {
		return Objects.hash(storage, memory, processors, nodeCount);
	}

	@Override
	public String toString() {
		return "Resources{storage=" + storage + ", memory=" + memory
				+ ", processors=" + processors + ", nodes=" + nodeCount + "}";
	}
}
