/*
 * Assembles a ConnChannel for one connection. The stored transport factory is configured from the
 * ConnConfig and creates the raw channel for an address. That channel is wrapped together with the
 * session id, user id, channel params and sequence provider. The wrapper then receives a codec
 * pipeline of three encoders and two decoders, and a handler pipeline of one inbound and two
 * outbound handlers. Both pipelines reach back into the wrapper through method references, so they
 * can only be attached after the ConnChannel exists.
 */
package app.channel;

import java.util.function.Supplier;

import app.connection.config.ConnConfig;
import app.codec.decode.MessageDecoder;
import app.codec.decode.PayloadDecoder;
import app.codec.encode.MessageEncoder;
import app.codec.encode.PacketEncoder;
import app.codec.encode.PayloadEncoder;
import app.conn.address.Address;
import app.connection.ConnChannel;
import app.handler.inbound.InboundHandler;
import app.handler.outbound.OutboundHandler;
import app.handler.uid.UidHandler;
import app.helper.ConnHelper;
import app.message.MsgFactory;
import app.conn.message.ConnMessage;
import app.protocol.ConnMessageOptions;
import app.transport.AHChannel;
import app.transport.codec.CodecPipeline;
import app.transport.handler.HandlerPipeline;

import tech.fenmeria.comm.conn.channel.factory.AHChannelFactory;
import tech.fenmeria.comm.conn.core.uint.UInt16;
import tech.fenmeria.comm.conn.core.uint.UInt64;

public class ChannelBuilder {

    private final AHChannelFactory<ConnMessage> factory;

    public ChannelBuilder(AHChannelFactory<ConnMessage> factory) {
        this.factory = factory;
    }

    public ConnChannel build(ConnConfig config, Address address, UInt64 uid, UInt16 sid, MsgFactory.SeqProvider seqProvider) {
        // The factory is reconfigured on every build, so each channel is created with the
        // priority, retry interval and timeout of the config passed to this call.
        AHChannel<ConnMessage> channel = applyConfig(factory, config).create(address);
        final ConnChannel connChannel =
                new ConnChannel(channel, sid, uid, config.channelParams, seqProvider);

        // Passing connChannel::getConnHelper as a supplier lets the payload codecs fetch the
        // helper when they run, not when the pipeline is built.
        connChannel.setCodecPipeline(
                createCodecPipeline(connChannel::getConnHelper));

        connChannel.setHandlerPipeline(
                createHandlerPipeline(connChannel));

        return connChannel;
    }

    private AHChannelFactory<ConnMessage> applyConfig(AHChannelFactory<ConnMessage> factory, ConnConfig config) {
        return factory
                .setOptions(new ConnMessageOptions())
                .setPriority(config.priority)
                .setRetryInterval(config.retryInterval)
                .setTimeout(config.timeout);
    }

    /**
     * The order of the addEncoder and addDecoder calls fixes each codec's place in its chain.
     * Encoders and decoders are registered separately, and the packet encoder has no matching
     * decoder here.
     */
    private CodecPipeline<byte[], ConnMessage> createCodecPipeline(Supplier<ConnHelper> connHelper) {
        CodecPipeline<byte[], ConnMessage> pipeline =
                new CodecPipeline<>();
        // 出栈编码
        pipeline.addEncoder(new MessageEncoder());
        pipeline.addEncoder(new PayloadEncoder(connHelper));
        pipeline.addEncoder(new PacketEncoder());
        // 入栈编码
        pipeline.addDecoder(new PayloadDecoder(connHelper));
        pipeline.addDecoder(new MessageDecoder());

        return pipeline;
    }

    private HandlerPipeline<ConnMessage> createHandlerPipeline(ConnChannel channel) {
        HandlerPipeline<ConnMessage> pipeline = new HandlerPipeline<>();
        pipeline.addInbound(
                new InboundHandler(channel));
        pipeline.addOutbound(
                new OutboundHandler());
        // UidHandler reads the uid through a method reference, so it sees the channel's uid at the
        // moment it handles a message.
        pipeline.addOutbound(
                new UidHandler(channel::getUid));
        return pipeline;
    }
}
